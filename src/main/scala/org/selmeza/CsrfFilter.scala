/*
 * Validates a request's anti-forgery token by matching its cookie and form copies, and reuses or
 * creates the token to embed in forms.
 */
package org.selmeza

trait CsrfFilter {

  def validateAntiForgeryToken[T](callback: (CsrfToken) => T)(implicit request: Request): Option[T] = {

    request.cookies.get(CsrfToken.cookieKey).flatMap {
      tokenFromCookies =>
        request.params(CsrfToken.cookieKey) withFilter {
          // A blank cookie never passes, even when the form field is blank too.
          tokenFromForm => tokenFromCookies == tokenFromForm && tokenFromCookies.nonEmpty
        } map {
          tokenFromForm => callback(new CsrfToken(tokenFromCookies))
        }
    }
  }

  def generateCsrfToken()(implicit request: Request): CsrfToken = {
    request.cookies.get(CsrfToken.cookieKey).map {
      t => if (t.isEmpty) CsrfToken.generate
      else new CsrfToken(t)
    } getOrElse {
      CsrfToken.generate
    }
  }
}
