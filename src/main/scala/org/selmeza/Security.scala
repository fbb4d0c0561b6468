/*
 * Wraps handlers so a request without a token gets onUnauthorized's response, while any other
 * request reaches the handler with its token.
 */
package org.selmeza

trait Security[T] {
  def token()(implicit request: Request): Option[T]

  def onUnauthorized(request: Request): Response

  def isAuthorized(f: => Request => T => Response): Request => Response = withAuth(f)

  def withAuth(f: => Request => T => Response): Request => Response = { implicit request =>
    if(token().isEmpty) onUnauthorized(request)
    else f(request)(token().get)
  }
}
