/*
 * Signs licence text with a DSA private key that is read from the user's home directory and
 * cached. getSignature loads the key on first use, then signs the trimmed UTF-8 bytes of the
 * message. Failures in loading or signing surface as LicenceException.
 */
package com.alvator.arch.licence

import com.alvator.v2.RichIO

import java.io.File
import java.security.{KeyFactory, PrivateKey, Signature}
import java.security.spec.PKCS8EncodedKeySpec

object LicenceBuilder {

  import RichIO._

  private val Algorithm = "DSA"

  /**
   * Stays None until a load succeeds, so a failed load is retried on the next call.
   */
  private var privateKey: Option[PrivateKey] = None

  def loadPrivateKey(): Unit = if (privateKey == None) privateKey = Some(doLoadPrivateKey())

  def getSignature(message: String): Array[Byte] = {
    loadPrivateKey()
    try {
      // Trimming makes messages that differ only in surrounding whitespace get identical
      // signatures.
      val bytes = message.trim.getBytes("UTF-8")
      val sig = Signature.getInstance(privateKey.get.getAlgorithm)
      sig.initSign(privateKey.get)
      sig.update(bytes, 0, bytes.length)
      sig.sign
    }
    catch { case e: Exception => throw new LicenceException("getSignature failed: " + e, e) }
  }

  private def doLoadPrivateKey(): java.security.PrivateKey = try {
    val bytes = (new File(System.getProperty("user.home")) / "private2005.key").data
    val keyFactory = KeyFactory.getInstance(Algorithm)
    val privateKeySpec = new PKCS8EncodedKeySpec(bytes)
    keyFactory.generatePrivate(privateKeySpec)
  }
  catch { case e: Exception => throw new LicenceException("loadPrivateKey failed: " + e, e) }

}
