package org.selmeza

import javax.servlet.http.{HttpServletResponse, Cookie => ServletCookie}

/** Implementation of [[org.selmeza.Response]] for servlets */
class ServletResponse extends Response {
  /**
   * Writes status, headers and body: the raw bytes, else the stream copied in Config.bufferSize
   * chunks, else what toString gives. When the cookies were touched, the request's store with this
   * response's changes goes back encrypted in the one HTTP cookie named by cognition.name.
   */
  private[selmeza] def writeTo(servletResponse: HttpServletResponse, requestCookies: Cookies): Unit = {
    servletResponse.setStatus(status)
    if (contentType != null) servletResponse.setContentType(contentType)
    headers.foreach { case (k, v) => servletResponse.setHeader(k, v) }
    servletResponse.setDateHeader(Response.DATE, System.currentTimeMillis)
    servletResponse.setHeader(Response.SERVER_HEADER, Response.SERVER_NAME)
    if (hasCookies) {
      val store = new Cookies()
      store ++= requestCookies ++= cookies
      store --= Option(cookieKeysToRemove).getOrElse(Nil)
      val cookie = new ServletCookie(Config.defaults("cognition.name"), Cookie.encode(store))
      cookie.setPath(Option(cookiePath).getOrElse(cookies.path))
      cookie.setMaxAge(cookies.maxAge)
      if (cookies.domain.nonEmpty) cookie.setDomain(cookies.domain)
      servletResponse.addCookie(cookie)
    }

    val out = servletResponse.getOutputStream
    if (binBody == null && streamBody != null) {
      val buffer = new Array[Byte](Config.bufferSize)
      try Iterator.continually(streamBody.read(buffer)).takeWhile(_ >= 0).foreach(out.write(buffer, 0, _))
      finally streamBody.close()
    } else {
      val body = if (binBody != null) binBody else toString.getBytes("UTF-8")
      servletResponse.setHeader(Response.CONTENT_LENGTH, body.length.toString)
      out.write(body)
    }
  }
}
