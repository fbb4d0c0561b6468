/*
 * Defines four request methods as case objects, with a lookup from their uppercase names.
 */
package org.selmeza

/** Indicates the request method */
sealed trait HttpMethod

object HttpMethod {

  case object DELETE extends HttpMethod

  case object POST   extends HttpMethod

  case object GET    extends HttpMethod

  case object PUT    extends HttpMethod

  /**
   * Lookup is case-sensitive, so "get" finds nothing.
   */
  val methods = Map("DELETE" -> DELETE, "POST" -> POST, "GET" -> GET, "PUT" -> PUT)

}
