/*
 * Wraps json4s native parsing: tryParse finds a key at any depth and applies a caller's parser,
 * turning any thrown error into None, while read and write convert objects using the shared
 * formats.
 */
package org.selmeza.json

import org.json4s.JsonAST.JValue
import org.json4s.{NoTypeHints, native}

object Json {
  implicit val formats = native.Serialization.formats(NoTypeHints)

  /**
   * Malformed text throws inside tryToOption, so the result is None.
   */
  def tryParse[T](json: String, key: String)(parser: JValue => T): Option[T] = {
    tryToOption {
      val parsed = org.json4s.native.JsonMethods.parse(json)
      tryParse(parsed, key)(parser)
    }
  }

  def tryParse[T](json: JValue, key: String)(parser: JValue => T): Option[T] =
    tryToOption((json \\ key).toOption map parser)

  private[this] def tryToOption[T](f: => Option[T]): Option[T] = try f catch {
    case _: Throwable => None
  }

  def read[T](o: String)(implicit m: Manifest[T]): T = {
    native.Serialization.read(o)
  }

  def write(o: AnyRef): Array[Byte] = {
    native.Serialization.write(o).getBytes("UTF-8")
  }
}
