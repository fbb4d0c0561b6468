package org.selmeza.crypto

import org.apache.commons.codec.binary.Hex
import org.bouncycastle.crypto.BufferedBlockCipher
import org.bouncycastle.crypto.params.{KeyParameter, ParametersWithIV}

import java.security.SecureRandom

import scala.collection.mutable.ArrayBuffer

trait Cipher {

  def createCipher(): BufferedBlockCipher

  private val limit = 24

  private val random = new SecureRandom()

  /**
    * Encrypts the given plain text
    *
    * @param key       the secret key
    * @param plainText the data to encrypt
    * @return the cipher text and the IV in hex string format, separated by "@@@"
    */
  def encrypt(key: String, plainText: String): String = {
    val paddedKey = padKey(key.getBytes("UTF-8"))
    val keyInBytes = if (paddedKey.length > limit) paddedKey.take(limit) else paddedKey
    val ivInBytes = Array.ofDim[Byte](16)
    random.nextBytes(ivInBytes)
    val plainTextInBytes = plainText.getBytes("UTF-8")
    val parameterWithIv = new ParametersWithIV(new KeyParameter(keyInBytes), ivInBytes)
    val cipher = createCipher()
    cipher.init(true, parameterWithIv)
    val cipherText = cipherData(cipher, plainTextInBytes)
    Hex.encodeHexString(cipherText) + "@@@" + Hex.encodeHexString(ivInBytes)
  }

  /**
    * Decrypts the given cipher text
    *
    * @param cipherText the hex string cipher text to decrypt
    * @return plain text
    */
  def decrypt(key: String, cipherText: String): String = {
    if (!cipherText.contains("@@@")) {
      throw new Exception("Invalid cipher")
    } else {
      val paddedKey = padKey(key.getBytes("UTF-8"))
      val keyInBytes = if (paddedKey.length > limit) paddedKey.take(limit) else paddedKey
      val tokenizedCipherText = cipherText.split("@@@")
      val iv = Hex.decodeHex(tokenizedCipherText(1).toArray)
      val body = Hex.decodeHex(tokenizedCipherText(0).toArray)
      val parameterWithIv = new ParametersWithIV(new KeyParameter(keyInBytes), iv)
      val cipher = createCipher()
      cipher.init(false, parameterWithIv)
      new String(cipherData(cipher, body), "UTF-8")
    }
  }

  private def cipherData(cipher: BufferedBlockCipher, data: Array[Byte]): Array[Byte] = {
    val minSize = cipher.getOutputSize(data.length)
    val outBuf = Array.ofDim[Byte](minSize)
    val length1 = cipher.processBytes(data, 0, data.length, outBuf, 0)
    val length2 = cipher.doFinal(outBuf, length1)
    val actualLength = length1 + length2
    val result = Array.ofDim[Byte](actualLength)
    System.arraycopy(outBuf, 0, result, 0, result.length)
    result
  }

  // Pads the key to a multiple of 16 bytes with the bytes 0, 1, 2, ...; an empty key becomes 16 spaces
  private def padKey(unpaddedKey: Array[Byte]): Array[Byte] = {
    val unpaddedKeySize = unpaddedKey.length
    val remainder = unpaddedKeySize % 16
    if(remainder == 0 && unpaddedKeySize > 0) {
      unpaddedKey
    } else if(unpaddedKeySize == 0) {
      (" " * 16).getBytes("UTF-8")
    } else {
      val padding = new ArrayBuffer[Byte]
      for(i <- 0 until 16 - remainder) {
        padding += i.asInstanceOf[Byte]
      }
      unpaddedKey ++ padding
    }
  }

}
