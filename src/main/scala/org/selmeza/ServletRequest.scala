package org.selmeza

import java.nio.charset.StandardCharsets.UTF_8
import javax.servlet.http.HttpServletRequest

import org.eclipse.jetty.util.{MultiMap, UrlEncoded}

import scala.collection.JavaConverters._
import scala.collection.Map
import scala.collection.immutable.TreeMap
import scala.io.Source

/**
 * Implementation of [[org.selmeza.Request]] for servlets
 *
 * @param servletRequest The [[javax.servlet.http.HttpServletRequest]] this request is read from
 */
class ServletRequest(val servletRequest: HttpServletRequest) extends Request {
  val method: HttpMethod = HttpMethod.methods(servletRequest.getMethod)

  /** The path without its leading "/", as Controller.addRoute stores the routes */
  val path: String = servletRequest.getPathInfo.tail

  val url: String = servletRequest.getRequestURL.toString

  /** Header names are matched whatever their case, as in HTTP */
  val headers: Map[String, String] = TreeMap(servletRequest.getHeaderNames.asScala.toSeq.map(name =>
    name -> servletRequest.getHeader(name)): _*)(Ordering.comparatorToOrdering(String.CASE_INSENSITIVE_ORDER))

  val queryParams: Map[String, Seq[String]] = ServletRequest.decode(servletRequest.getQueryString)

  val formParams: Map[String, Seq[String]] =
    if (Option(servletRequest.getContentType).exists(_.startsWith("application/x-www-form-urlencoded")))
      ServletRequest.decode(Source.fromInputStream(servletRequest.getInputStream, "UTF-8").mkString)
    else Map()

  val multipartParams: Map[String, Seq[FileUpload]] = Map()

  val cookies: Cookies = new Cookies()
}

object ServletRequest {
  /** Decodes url-encoded "k=v&k=w" pairs; null gives an empty map */
  private def decode(encoded: String): Map[String, Seq[String]] = {
    val params = new MultiMap[String]
    if (encoded != null) UrlEncoded.decodeTo(encoded, params, UTF_8)
    params.asScala.map { case (k, v) => k -> v.asScala.toVector }
  }
}
