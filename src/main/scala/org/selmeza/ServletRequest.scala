package org.selmeza

import java.nio.charset.StandardCharsets.UTF_8
import javax.servlet.http.HttpServletRequest

import org.apache.commons.fileupload.servlet.{ServletFileUpload => Upload}
import org.apache.commons.fileupload.util.Streams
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

  /** The fields of an url-encoded or multipart body, and the files of a multipart one */
  val (formParams, multipartParams): (Map[String, Seq[String]], Map[String, Seq[FileUpload]]) =
    if (Upload.isMultipartContent(servletRequest)) {
      val items = new Upload().getItemIterator(servletRequest)
      // Each item is read here, before the iterator moves on and closes its stream.
      val parts = Iterator.continually(items).takeWhile(_.hasNext).map(_.next).map(item =>
        if (item.isFormField) Left(item.getFieldName -> Streams.asString(item.openStream, "UTF-8"))
        else Right(item.getFieldName -> ServletFileUpload(item))).toVector
      (ServletRequest.group(parts.collect { case Left(field) => field }), ServletRequest.group(parts.collect { case Right(file) => file }))
    } else if (Option(servletRequest.getContentType).exists(_.startsWith("application/x-www-form-urlencoded")))
      (ServletRequest.decode(Source.fromInputStream(servletRequest.getInputStream, "UTF-8").mkString), Map())
    else (Map(), Map())

  /** The store in the framework's one HTTP cookie, named by cognition.name; empty without it */
  val cookies: Cookies = Option(servletRequest.getCookies).toSeq.flatten.find(_.getName == Config.defaults("cognition.name"))
    .map(cookie => Cookie.decode(cookie.getValue)).getOrElse(new Cookies())
}

object ServletRequest {
  /** Decodes url-encoded "k=v&k=w" pairs; null gives an empty map */
  private def decode(encoded: String): Map[String, Seq[String]] = {
    val params = new MultiMap[String]
    if (encoded != null) UrlEncoded.decodeTo(encoded, params, UTF_8)
    params.asScala.map { case (k, v) => k -> v.asScala.toVector }
  }

  private def group[T](pairs: Seq[(String, T)]): Map[String, Seq[T]] = pairs.groupBy(_._1).map { case (k, v) => k -> v.map(_._2) }
}
