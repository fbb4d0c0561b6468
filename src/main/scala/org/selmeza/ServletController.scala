package org.selmeza

/** The controller that servlet apps are made of: users' controllers extend it */
abstract class ServletController extends Controller {
  def render: ServletResponse = new ServletResponse

  /** The servlet context's mime type for the file name, or null when it knows none */
  def getContentType(fileName: String)(implicit request: Request): String =
    request.asInstanceOf[ServletRequest].servletRequest.getServletContext.getMimeType(fileName)
}
