/*
 * Supplies a Twofish block cipher in CBC mode with PKCS7 padding; each createCipher call builds a
 * new instance.
 */
package org.selmeza.crypto

import org.bouncycastle.crypto.BufferedBlockCipher
import org.bouncycastle.crypto.engines.TwofishEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher

object Twofish extends Cipher {

  override def createCipher(): BufferedBlockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new TwofishEngine))

}
