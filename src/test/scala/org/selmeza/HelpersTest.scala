/*
 * Checks helpers without a server: both ciphers, JSON reading and writing, string-to-number
 * conversion, cookie store encoding, config printing and the event handler's timer.
 */
package org.selmeza

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue

import org.junit.Assert._
import org.junit.Test
import org.selmeza.crypto.{AES, Twofish}
import org.selmeza.json.Json
import org.selmeza.json.Json.formats

import scala.concurrent.duration._

class HelpersTest {
  @Test def ciphersRoundTripAndRefuseATextWithoutItsIv(): Unit = {
    for (cipher <- Seq(AES, Twofish)) {
      val encrypted = cipher.encrypt("some key", "secret text")
      assertNotEquals("secret text", encrypted)
      assertEquals("secret text", cipher.decrypt("some key", encrypted))
      // Keeping only the text before the @@@ separator must make decrypt fail rather than return
      // something.
      assertTrue(scala.util.Try(cipher.decrypt("some key", encrypted.split("@@@")(0))).isFailure)
    }
  }

  @Test def jsonTryParseFindsANestedKeyElseNone(): Unit = {
    val document = """{"user": {"name": "ann", "age": 7}}"""
    // tryParse finds name even though it sits under user. A missing key or unparsable text gives
    // None, not an exception.
    assertEquals(Some("ann"), Json.tryParse(document, "name")(_.extract[String]))
    assertEquals(None, Json.tryParse(document, "email")(_.extract[String]))
    assertEquals(None, Json.tryParse("{not json", "name")(_.extract[String]))
    // write returns bytes, hence the new String before read.
    assertEquals(Map("a" -> Seq(1, 2)), Json.read[Map[String, Seq[Int]]](new String(Json.write(Map("a" -> Seq(1, 2))))))
  }

  @Test def stringsConvertToNumbersOrNone(): Unit = {
    import org.selmeza.implicits.Numeric._
    // 7x gives None instead of throwing, and the BigDecimal keeps the scale of 1.10.
    assertEquals((Some(7), None, Some(2.5), Some(BigDecimal("1.10"))),
      ("7".toIntOption, "7x".toLongOption, "2.5".toDoubleOption, "1.10".toBigDecimalOption))
  }

  @Test def cookieStoreRoundTripsAndGarbageDecodesEmpty(): Unit = {
    val store = new Cookies
    store ++= Map("a" -> "1", "b" -> "two")
    assertEquals(store.toMap, Cookie.decode(Cookie.encode(store)).toMap)
    // Text that is not an encoded store decodes to an empty store.
    assertTrue(Cookie.decode("garbage@@@00").isEmpty)
  }

  @Test def printConfigMasksTheEncryptionKey(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(Config.printConfig)
    assertTrue(out.toString.contains("key - cognition.encryption_key, value - ****"))
    assertFalse(out.toString.contains(Config.encryptionKey))
  }

  @Test def timersCallBackWithTheTimeUntilShutdown(): Unit = {
    val times = new ConcurrentLinkedQueue[Long]
    val handler = new EventHandler {}
    val before = System.currentTimeMillis
    handler.every(20.millis)(times.add(_))
    Thread.sleep(300)
    handler.shutdown()
    assertFalse(times.isEmpty)
    // The first callback value must lie between the start time and now.
    assertTrue(times.peek >= before && times.peek <= System.currentTimeMillis)
    // The wait lets a callback already running finish. After it the count must not grow, which
    // shows that shutdown stops the timer.
    Thread.sleep(50)
    val count = times.size
    Thread.sleep(200)
    assertEquals(count, times.size)
  }
}
