/*
 * Wraps an anti-forgery token value, renders it as a hidden form input and creates random ones.
 */
package org.selmeza

import java.security.SecureRandom

import scala.language.postfixOps
import scala.util.Random

final case class CsrfToken(value: String) {
  val input = s"<input type='hidden' name='_AntiForgeToken' value='$value' />"
  final val name = CsrfToken.cookieKey
}

object CsrfToken {
  private[selmeza] val cookieKey = "_AntiForgeToken"
  /**
   * Sixteen alphanumeric characters, seeded from SecureRandom.
   */
  def generate: CsrfToken = new CsrfToken(new Random(new SecureRandom()).alphanumeric take 16 mkString)
}
