package org.selmeza

import java.io.{File, FileInputStream}
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}

/**
 * Implementation of [[org.selmeza.AppService]] for servlets. Override eventHandler to set one.
 *
 * @param controllers The controllers whose routes this app answers
 */
class ServletApp(controllers: Seq[Controller]) extends AppService[ServletRequest, ServletResponse](controllers) {
  def createResponse(): ServletResponse = new ServletResponse

  /**
   * Answers a GET for a file under Config.documentRoot with that file when the file service is
   * enabled, and every other request through dispatch. Methods that HttpMethod does not know get
   * the servlet default.
   */
  val servlet: HttpServlet = new HttpServlet {
    override def service(servletRequest: HttpServletRequest, servletResponse: HttpServletResponse): Unit =
      if (HttpMethod.methods.contains(servletRequest.getMethod)) {
        val request = new ServletRequest(servletRequest)
        val file = new File(Config.documentRoot, request.path)
        val response =
          if (Config.isFileServiceEnabled && request.method == HttpMethod.GET && file.isFile)
            createResponse().stream(new FileInputStream(file)).contentType(getServletContext.getMimeType(file.getName))
              .header(Response.CONTENT_LENGTH, file.length.toString)
          else dispatch(request)
        response.writeTo(servletResponse, request.cookies)
      } else super.service(servletRequest, servletResponse)
  }

  /**
   * Starts embedded Jetty on Config.appPort with the servlet on every path
   *
   * @return The running server: join() waits on it, stop() ends it
   */
  def start(): Server = {
    val server = new Server(Config.appPort)
    val context = new ServletContextHandler()
    context.addServlet(new ServletHolder(servlet), "/*")
    server.setHandler(context)
    server.start()
    server
  }
}
