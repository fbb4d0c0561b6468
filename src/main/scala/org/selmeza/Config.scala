/*
 * Reads application settings through Typesafe Config and falls back to built-in values for keys
 * that are missing or unreadable. All resolved values go into one string map, which printConfig
 * prints and from which the typed fields are parsed.
 */
package org.selmeza

import java.security.SecureRandom

import com.typesafe.config.ConfigFactory

import scala.util.{Random,Try}

object Config {
  /**
   * Must stay above defaults. The getters read it while defaults is built, and a still-null config
   * would throw inside Try, silently yielding every fallback.
   */
  val config = ConfigFactory.load()

  /**
   * A missing or unparsable key takes its fallback. With no configured encryption key, a new
   * random 16-character alphanumeric key is made on each start.
   */
  val defaults = Map(
    // Size of the buffer in bytes
    "cognition.buffer_size" -> getInt("cognition.buffer_size", 8192).toString,

    "cognition.document_root" -> get("cognition.document_root", "src/main/resources"),

    "cognition.encryption_key" -> get("cognition.encryption_key", new Random(new SecureRandom).alphanumeric.take(16).mkString),

    // Default environment
    "cognition.environment" -> get("cognition.environment", "development"),

    // Static file service, enabled by default
    "cognition.file_service_enabled" -> getBoolean("cognition.file_service_enabled", true).toString,

    // Name of the application
    "cognition.name" -> get("cognition.name", "cognition"),

    // Default port the application will run on
    "cognition.port" -> getInt("cognition.port", 8000).toString
  )

  val appPort = defaults("cognition.port").toInt

  val bufferSize = defaults("cognition.buffer_size").toInt

  val documentRoot = defaults("cognition.document_root")

  val encryptionKey = defaults("cognition.encryption_key")

  /**
   * Any environment other than exactly production, such as staging, counts as development.
   */
  val isDevelopment = defaults("cognition.environment") != "production"

  val isFileServiceEnabled = defaults("cognition.file_service_enabled").toBoolean

  val isProduction = defaults("cognition.environment") == "production"

  // The encryption key is masked so it never ends up in the output
  def printConfig = defaults.foreach({case (k,v) => println(s"key - $k, value - ${if (k == "cognition.encryption_key") "****" else v}")})

  /**
   * Throws a ConfigException when the key is missing, unlike the two-argument overload.
   */
  def get(property: String): String = config.getString(property)

  def get(property:String, orElse: String): String = Try(config.getString(property)).getOrElse(orElse)

  def getInt(property: String): Int = config.getInt(property)

  def getInt(property:String, orElse: Int): Int = Try(config.getInt(property)).getOrElse(orElse)

  def getBoolean(property: String): Boolean = config.getBoolean(property)

  def getBoolean(property:String, orElse: Boolean): Boolean = Try(config.getBoolean(property)).getOrElse(orElse)
}
