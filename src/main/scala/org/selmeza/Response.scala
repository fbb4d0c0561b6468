package org.selmeza

import java.io.InputStream

import org.selmeza.json.Json

import scala.collection.Map
import scala.collection.mutable
import scala.io.Source

/**
 * Body setters overwrite their own field without clearing the others. toString prefers json, then
 * the string body, then the stream, and never reads the raw bytes.
 */
abstract class Response {
  val headers: mutable.Map[String, String] = mutable.OpenHashMap[String, String]()
  protected var hasCookies: Boolean = false
  /**
   * Null marks an unset body, and toString tests each body field against null.
   */
  protected var strBody: String = null
  protected var json: AnyRef = null
  protected var binBody: Array[Byte] = null
  /**
   * Stays null until removeCookies is called. Each call replaces the earlier keys instead of
   * adding to them.
   */
  protected var cookieKeysToRemove: Seq[String] = null
  protected var streamBody: InputStream = null
  var status: Int = 200
  var cookies: Cookies = new Cookies()
  var cookiePath: String = null

  var contentType: String = null

  def plain(body: Any): this.type ={
    strBody = body.toString
    contentType = Response.TYPE_PLAIN
    this
  }

  def html(body: Any): this.type ={
    strBody = body.toString
    contentType = Response.TYPE_HTML
    this
  }

  def json(body: AnyRef): this.type ={
    json = body
    contentType = Response.TYPE_JSON
    this
  }

  def xml(body: Any): this.type ={
    strBody = body.toString
    contentType = Response.TYPE_XML
    this
  }

  /**
   * Leaves contentType as an earlier call set it, or null.
   */
  def raw(body: Array[Byte]):this.type ={
    binBody = body
    this
  }

  def stream(input: InputStream): this.type = {
    streamBody = input
    this
  }

  def contentType(content: String): this.type = {
    contentType = content
    this
  }

  /**
   * Changes the status code of the response
   * @param s The status returned in the response
   * @return Returns self
   */
  def status(s: Int): this.type = {
    status = s
    this
  }

  /**
   * Adds a cookie to the response
   * @param k The cookie key
   * @param v The cookie value
   * @return returns self
   */
  def cookie(k: String, v: String): this.type = {
    // Every cookie method sets this flag, including removal and clearing, so an emptied cookie set
    // still counts as present.
    hasCookies = true
    cookies += k -> v
    this
  }

  /**
   * Adds an sequence of cookies to the response
   * @param cookies The sequence of cookies to add
   * @return returns self
   */
  def cookie(cookies: Map[String, String]): this.type = {
    hasCookies = true
    this.cookies ++= cookies
    this
  }

  /**
   * Removes many cookies
   * @param keys the cookies to remove
   * @return returns self
   */
  def removeCookies(keys: Seq[String]): this.type = {
    hasCookies = true
    cookieKeysToRemove = keys
    this
  }

  /**
   * Clears the cookies of the response
   * @return returns self
   */
  def clearCookies(): this.type = {
    hasCookies = true
    cookies.clear()
    cookies.maxAge = 0 // Expires now!
    this
  }

  /**
   * Adds one http header key/value to the response
   * @param key The header key
   * @param value the header value
   * @return Returns self
   */
  def header(key: String, value: String): this.type = {
    headers += key -> value
    this
  }

  def withCsrfToken(token: CsrfToken): this.type = {
    // The token is sent as an ordinary cookie under CsrfToken.cookieKey.
    cookie(CsrfToken.cookieKey, token.value)
    this
  }

  override def toString: String = {
    if(json != null){
      new String(Json.write(json))
    }
    else if (strBody != null){
      strBody
    }
    else if(streamBody != null){
      // Reads the stream to its end, so a later read of streamBody finds no data left.
      Source.fromInputStream(streamBody).mkString
    }
    else ""
  }
}

object Response {
  private[selmeza] val DATE = "Date"
  private[selmeza] val SERVER_NAME = "cognition"
  private[selmeza] val SERVER_HEADER = "Server"
  private[selmeza] val CONTENT_LENGTH = "Content-Length"

  private[selmeza] val TYPE_JSON = "application/json"
  private[selmeza] val TYPE_PLAIN = "text/plain"
  private[selmeza] val TYPE_HTML = "text/html"
  private[selmeza] val TYPE_XML = "text/xml"
}
