package org.selmeza

import com.typesafe.scalalogging.LazyLogging
import scala.collection.mutable

/**
  *
  * Defines all methods used within controller. It is the whole public API
  * available.
  *
  */
abstract class Controller extends LazyLogging {
  /** Private **/
  private[selmeza] var _errorHandler: Request => Throwable => Response = null
  private[selmeza] var _notFoundHandler: Request => Response = null

  private[selmeza] var _error: Throwable => Request => Response = null

  /**
   * Routes are kept in registration order, and the same method and path added twice stays in the
   * buffer twice.
   */
  val routes = mutable.ArrayBuffer[ControllerRoute]()

  /** Public **/

  def queryParams(implicit request: Request): scala.collection.Map[String, Seq[String]] = request.queryParams

  def formParams(implicit request: Request): scala.collection.Map[String, Seq[String]] = request.formParams

  def routeParams(implicit request: Request): scala.collection.Map[String, String] = request.routeParams

  def multipartParams(implicit request: Request): scala.collection.Map[String, Seq[FileUpload]] = request.multipartParams

  def route(key: String)(implicit request: Request): Option[String] = request.routeParams.get(key)

  def route(key: String, orElse: String)(implicit request: Request): String = request.routeParams.get(key).getOrElse(orElse)

  def params(key: String)(implicit request: Request) = request.params(key)

  def params(key: String, orElse: String)(implicit request: Request): String = request.params(key, orElse)

  def delete(path: String)(callback: Request => Response): Unit = addRoute(HttpMethod.DELETE, path, callback)

  def delete(path: String, format: Seq[String])(callback: Request => Response): Unit = {
    delete(path)(callback)
    // delete("/items", Seq("json")) adds "items" and then "items.json", both with the same
    // callback.
    format.map(f => addRoute(HttpMethod.DELETE, s"$path.$f", callback))
  }

  def get(path: String)(callback: Request => Response): Unit = addRoute(HttpMethod.GET, path, callback)

  def get(path: String, format: Seq[String])(callback: Request => Response): Unit = {
    get(path)(callback)
    format.map(f => addRoute(HttpMethod.GET, s"$path.$f", callback))
  }

  def post(path: String)(callback: Request => Response): Unit = addRoute(HttpMethod.POST, path, callback)

  def post(path: String, format: Seq[String])(callback: Request => Response): Unit = {
    post(path)(callback)
    format.map(f => addRoute(HttpMethod.POST, s"$path.$f", callback))
  }

  def put(path: String)(callback: Request => Response): Unit = addRoute(HttpMethod.PUT, path, callback)

  def put(path: String, format: Seq[String])(callback: Request => Response): Unit = {
    put(path)(callback)
    format.map(f => addRoute(HttpMethod.PUT, s"$path.$f", callback))
  }

  /**
    *
    * This method does a 303 redirect to the given path.
    *
    */
  def redirect(path: String, message: String = "moved"): Response = render.plain(message).status(303).header("Location", path)

  /**
    * custom error handler
    */
  def errorHandler(callback: Request => Throwable => Response) = _errorHandler = callback
  var errorHandler: Request => Throwable => Response = null

  /**
   * Calls the app's error handler, which the app sets on every controller.
   */
  def error(ex: Throwable)(implicit request: Request): Response = errorHandler.apply(request)(ex)

  /**
    * custom not found handler
    */
  def notFoundHandler(callback: Request => Response) = _notFoundHandler = callback
  var notFoundHandler: Request => Response = null

  /**
   * Calls the app's not found handler, which the app sets on every controller.
   */
  def notFound()(implicit request: Request): Response = notFoundHandler.apply(request)

  /**
    *
    * Define routes inside your router to respond to various mime-types.
    * Two ways to respond to mime-types, either with the suffix or the accept header.
    *
    * Suffix method: a path ending in a suffix (e.g. "/:id.json") is answered with the
    * content type of that suffix's mime type, or All when it has none.
    *
    * Accept header method (mime type sent in accept header):
    * get("/:id") -> respondTo { json -> ...; xml -> ... }
    *
    * @param callback Defines what to do for each content type
    * @return
    */
  def respondTo(callback: PartialFunction[ContentType, Response])(implicit request: Request): Response = {
    // Only the segment after the last '/' is checked for a suffix, so "/users/5.json" gives
    // "5.json" and ["5", "json"], while "/v1.0/users" gives "users" and falls through to the
    // Accept header.
    val location = request.path.lastIndexOf('/')
    val lastSplattedPath = request.path.substring(location + 1)
    val splitRouteParam = lastSplattedPath.split('.')
    if (splitRouteParam.size > 1) {
      val mime = Option(getContentType(lastSplattedPath)).getOrElse("")

      val contentType: ContentType = ContentType(mime).getOrElse(new ContentType.All())
      // When ContentType(mime) is empty, All is used, so the callback must handle All or
      // UnsupportedMediaType is thrown.
      if (!callback.isDefinedAt(contentType))
        throw new UnsupportedMediaType()

      return callback(contentType)
    }

    /* Try accept header */
    request.accepts.find(mimeType => callback.isDefinedAt(mimeType)) match {
        case None =>  throw new UnsupportedMediaType()
        case Some(contentType) => callback(contentType)
    }
  }

  private def addRoute(httpMethod: HttpMethod, path: String, callback: Request => Response): Unit = {
    // Only one leading slash is removed, so "/users" and "users" register the same path, while
    // "//x" is stored as "/x".
    var fixedPath = if(path.startsWith("/")) path.tail else path
    routes += ControllerRoute(httpMethod, fixedPath, callback)
  }

  def render:Response
  def getContentType(fileName: String)(implicit request: Request): String
}
