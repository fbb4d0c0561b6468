/*
 * Serializes a cookie map to JSON and encrypts it with Twofish under the configured key. Decoding
 * reverses this, and yields an empty map when the input is empty or anything fails.
 */
package org.selmeza

import org.json4s._
import org.json4s.native.JsonMethods._
import org.json4s.native.Serialization.write
import org.selmeza.json.Json
import org.selmeza.json.Json.formats
import org.selmeza.crypto.Twofish

object Cookie {
  def encode(cookies: Cookies): String = {
    Twofish.encrypt(Config.encryptionKey, write(cookies.toMap)(Json.formats))
  }

  def decode(encodedCookies: String): Cookies = {
    try {
      if (encodedCookies.nonEmpty) {
        val cookie = new Cookies()
        cookie ++= parse(Twofish.decrypt(Config.encryptionKey, encodedCookies)).extract[Map[String, String]]
        cookie
      } else {
        new Cookies()
      }
    }
    catch {
      // Any decryption or parsing failure is swallowed here, returning an empty map instead of
      // propagating.
      case e:Throwable => new Cookies()
    }
  }
}

/**
  * Default impl is simple key-value pairs
  */
class Cookies  extends scala.collection.mutable.HashMap[String, String] {
  var domain = ""
  var maxAge = 1471228928
  var path = "/"
}
