/*
 * Parses a licence text into key=value properties after checking a DSA signature against a public
 * key embedded as Base64. read splits the text into signature lines and property lines. build
 * rejoins each group and passes them to verifySignature. Only when that check succeeds are the
 * properties folded into a map held by a new LicenceReader instance. The instance then answers
 * expiry checks and property lookups from that map.
 */
package com.alvator.arch.licence
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.apache.commons.codec.binary.Base64
import com.alvator.v2.RichIO
import RichIO._
import com.alvator.v2.RichString
import RichString._

object LicenceReader {

  /* Comment lines start with '#', signature lines start with '+'. */
  def read(licence: String): Either[String, LicenceReader] = {
    // Both halves keep their original line order, which matters because build rejoins the
    // properties in that order to form the signed message.
    val (sig, props) = br2list(licence.reader().buffered).filter((l) => !l.startsWith("#")).partition((l) => l.startsWith("+"))
    val signature = (
      for {
        s <- sig
      } yield {
        // Drops the leading '+'; the pieces are rejoined with newlines, which the Base64 decoder
        // in build skips as non-alphabet characters.
        s.substring(1)
      }
    ).mkString("\n")
    // Lines without '=', blank ones included, are left out of both the signed message and the
    // resulting map.
    val properties = props.filter((p) => p.contains("="))
    build(properties, signature)
  }

  val PublicKeyBytes = """MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZp
RV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fn
xqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuE
C/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJ
FnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImo
g9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAX77DaQPXLUOTHrVrh9STyd0rSfWQselY8vuo
ZvjRWo4+FWSV3dEslgwkSicfLuzd4lvEPs9fln5qY4//FJJovxG87kfy8dc5a7UzoSWC3Xmcspn5
tqGu9HW7YmHGaaGKSqx5UJCITbPdTak72T0qDJ6FNKw1Ah4qu63lQqwurKw="""

  val Algorithm: String = "DSA"

  /**
   * Built once when the object is first initialised, so a malformed key or unavailable algorithm
   * fails that initialisation rather than a single read.
   */
  val PublicKey: PublicKey = buildPublicKey()

  def buildPublicKey(): PublicKey = {
    val bytes = Base64.decodeBase64(PublicKeyBytes.getBytes("US-ASCII"))
    val publicKeySpec = new X509EncodedKeySpec(bytes)
    val keyFactory = KeyFactory.getInstance(Algorithm)
    keyFactory.generatePublic(publicKeySpec)
  }

  def build(properties: List[String], signature: String): Either[String, LicenceReader] = {
    val sig = Base64.decodeBase64(signature.getBytes("US-ASCII"))
    val msg = properties.mkString("\n")
    /* verifySignature gives None if the signature is valid. */
    verifySignature(msg, sig) match {
    case Some(error) =>
      Left(error)
    case None =>
      // sliceAtFirst yields the key/value pair added here; if a key repeats, the later line's
      // value replaces the earlier one.
      val map = properties.foldLeft(Map[String, String]())((map, line) => map + line.sliceAtFirst('='))
      Right(new LicenceReader(map))
    }
  }

  def verifySignature(message: String, signature: Array[Byte]): Option[String] = {

    // A missing or empty signature is reported without attempting verification.
    if (signature == null || signature.length == 0) Some("Licence not available")
    else try {
      // The message is trimmed first, so leading or trailing whitespace around the joined
      // properties does not change the result.
      val bytes = message.trim.getBytes("UTF-8")
      val sig = Signature.getInstance(PublicKey.getAlgorithm)
      sig.initVerify(PublicKey)
      sig.update(bytes, 0, bytes.length)
      if (sig.verify(signature)) None 
      else Some("Verify Error")
    } catch {
    // Any failure, such as a malformed signature encoding, becomes an error string instead of
    // propagating.
    case t: Throwable => Some("Exception: " + t)
    }
  }
}

class LicenceReader(val properties: Map[String, String]) {
  def isExpired: Boolean = {
    // Starts as expired; only the NONE marker or an expiry later than now clears it, while a
    // missing or unparsable expiry throws LicenceException.
    var b = true
    properties.get(LicenceConstants.EXPIRY) match {
    case Some(expiryString) =>
      if (LicenceConstants.NONE == expiryString) b = false
      else {
        import java.text.ParseException
        try {
          val expiry = Licence.DATE_FORMATTER.parse(expiryString)
          val now = System.currentTimeMillis
          b = now > expiry.getTime
        } catch {
        case e: ParseException =>
          throw new LicenceException("Can't parse date: " + expiryString)
        }
      }
    case None =>
      throw new LicenceException("No expiry date")
    }
    b
  }

  def getProperty(key: String): String = {
    val value = properties.get(key)
    value match {
    case Some(x) => x
    // A missing key gives null rather than an empty value.
    case _ => null
    }
  }

  def getKeys(): Array[String] = {
    properties.keysIterator.toList.toArray
  }

}
