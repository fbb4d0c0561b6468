package org.selmeza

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

  /** Answers every request through dispatch; methods that HttpMethod does not know get the servlet default */
  val servlet: HttpServlet = new HttpServlet {
    override def service(request: HttpServletRequest, response: HttpServletResponse): Unit =
      if (HttpMethod.methods.contains(request.getMethod)) dispatch(new ServletRequest(request)).writeTo(response)
      else super.service(request, response)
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
