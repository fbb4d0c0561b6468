/*
 * Binds an HTTP method and path to its handler; prints as method, a space, then path.
 */
package org.selmeza

protected[selmeza] case class ControllerRoute(method: HttpMethod, path: String, callback: Request => Response) {
  override def toString = method + " " + path
}
