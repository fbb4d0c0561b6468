package org.selmeza

import scala.collection.Map
import scala.util.Sorting._

/** Abstract request class that will be implemented by the adapters. */
abstract class Request {

  /** A map containing all the request query parameters */
  val queryParams: Map[String, Seq[String]]

  /** A method to access a query parameter value
    *
    * @param key The query parameter key
    * @return Returns the first found value for the key or None if key was not found
    */
  def query(key: String): Option[String] = queryParams.get(key).map(_.headOption).flatten

  /** A method to access a query parameter value with a fallback value
    *
    * @param key    The query parameter key
    * @param orElse Fallback value if key is not found
    * @return Returns the first found value for the key or the fallback value
    */
  def query(key: String, orElse: String): String = queryParams.get(key).map(_.headOption).flatten.getOrElse(orElse)

  /** A map containing all the request form parameters */
  val formParams: Map[String, Seq[String]]

  /** A map containing all the request multipart form parameters */
  val multipartParams: Map[String, Seq[FileUpload]]

  /** A method to access a form parameter value
    *
    * @param key The form parameter key
    * @return Returns the first found value for the key
    */
  def form(key: String): Option[String] = formParams.get(key).map(_.headOption).flatten

  /** A method to access a form parameter value
    *
    * @param key    The form parameter key
    * @param orElse Fallback value if key is not found
    * @return Returns the first found value for the key or the fallback value
    */
  def form(key: String, orElse: String): String = this.formParams.get(key).map(_.headOption).flatten.getOrElse(orElse)

  /** A method to access a multipart form parameter value
    *
    * @param key The form parameter key
    * @return Returns the first found value for the key
    */
  def multipart(key: String): Option[FileUpload] = this.multipartParams.get(key).map(_.headOption).flatten

  /** A method to access a multipart form parameter value
    *
    * @param key    The form parameter key
    * @param orElse Fallback value if key is not found
    * @return Returns the first found value for the key or the fallback value
    */
  def multipart(key: String, orElse: FileUpload): Option[FileUpload] = this.multipartParams.get(key).map(_.headOption).flatten.orElse(Option(orElse))

  /**
   * Same lookup as multipart(key): the first upload under the key, or None when the key is absent
   * or has no uploads.
   */
  def multipartParams(key: String): Option[FileUpload] = this.multipartParams.get(key).map(_.headOption).flatten

  /** A method to access either a query parameter or a form parameter.<br>
    * The query parameter is given precedence over a form parameter.<br>
    * Useful in cases where a form posts to a URL with already embedded query parameters
    *
    * @param key The param key
    * @return Returns the first found value for the key or None if key was not found
    */
  def params(key: String): Option[String] = if (method == HttpMethod.POST){
    // Only POST consults form params, and only when the query has no value for the key. Other
    // methods read the query alone.
    val value = query(key)
    if(value.isDefined){
      value
    }
    else {
      form(key)
    }
  } else query(key)

  /**
   * Returns orElse when neither source has a value, for example a GET whose key appears only in
   * the form.
   */
  def params(key: String, orElse: String): String = params(key).getOrElse(orElse)

  /** The request http method */
  val method: HttpMethod

  val cookies: Cookies

  /** Returns the request path */
  val path: String

  /** Returns the request url */
  val url: String

  /** The request headers map */
  val headers: Map[String, String]

  /** Retrieves all the content types that the client can accept */
  def accepts: Seq[ContentType] = {
    // A missing Accept header and an empty one both yield an empty sequence.
    val accept = headers.get("Accept").getOrElse("")
    if (accept == "") {
      Seq.empty
    } else {
      var acceptParts = accept.split(",")
      quickSort(acceptParts)(AcceptOrdering) // sort by quality
      acceptParts.map(xs => {
        // Keeps the text before the quality, so "text/html;q=0.8" gives "text/html". Other
        // parameters stay attached.
        val part = xs.split(";q=").head
        // Unrecognised types become ContentType.All rather than being dropped, so there is one
        // entry per comma-separated part.
        ContentType(part).getOrElse(new ContentType.All)
      }).toSeq
    }
  }

  /** This variable holds the route parameters that were found along side the matching route
    * It should not be accessed by the user but by the route param methods
    */
  var routeParams: Map[String, String] = Map()

}
