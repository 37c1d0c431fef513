/*
 * Tests licence reading, validation, holders, feature checks, saving, backup and signing, with
 * user.home redirected to a fresh temporary directory so licence and key files are read and
 * written there. Most licences are built straight from property maps, because the reader refuses
 * the unsigned text.
 */
package com.alvator.arch.licence

import java.io.File
import java.nio.file.Files
import java.security.{KeyPairGenerator, Signature}

import com.alvator.arch.Elixir
import org.apache.commons.codec.binary.Base64
import org.junit.Assert._
import org.junit.{After, Before, Test}

class LicenceTest {
  private val savedHome = System.getProperty("user.home")
  private var home: File = _
  /**
   * The file name, product name and major version; the valid map below matches the last two.
   */
  private val product = new Product("test.lic", "Elixir", 2)
  private val valid = Map("product" -> "Elixir", "major-version" -> "2", "expiry" -> "none")
  private val unsigned = "product=Elixir\nmajor-version=2\nexpiry=none"

  /**
   * Later pairs override the valid defaults, since ++ keeps the right-hand value for a repeated
   * key.
   */
  private def licence(props: (String, String)*) =
    Licence.build(product, new LicenceReader(valid ++ props))

  /**
   * Only the start of the message is compared, so appended details don't matter.
   */
  private def refused(message: String)(call: => Unit): Unit =
    assertTrue(assertThrows(classOf[LicenceException], () => call).getMessage.startsWith(message))

  @Before def setUp(): Unit = {
    Elixir.reset()
    home = Files.createTempDirectory("licence").toFile
    System.setProperty("user.home", home.getPath)
  }

  @After def tearDown(): Unit = System.setProperty("user.home", savedHome)

  @Test def readingRefusesUnsignedTextAndBuiltLicenceAnswers(): Unit = {
    // Text without a signature line is refused even though its properties are valid.
    assertEquals(Left("Licence not available"), LicenceReader.read("# comment\n" + unsigned))
    Files.write(new File(home, "test.lic").toPath, unsigned.getBytes("UTF-8"))
    val missing = new Licence(product)
    // The unsigned file on disk doesn't count as a licence.
    assertFalse(missing.exists)
    refused("Licence not found: test.lic")(missing.getProperty("product"))
    val lic = licence("Reports" -> "a=b")
    assertTrue(lic.exists)
    assertEquals("a=b", lic.getProperty("Reports"))
    // An absent key gives null, not an exception.
    assertNull(lic.getProperty("Charts"))
    assertEquals(Set("product", "major-version", "expiry", "Reports"), lic.getKeys.toSet)
    assertFalse(lic.hasExpired)
  }

  @Test def ensureValidBranches(): Unit = {
    licence().ensureValid()
    // Both expiry and product are wrong here, and the expiry message is expected, so expiry is
    // checked first.
    refused("Licence expired")(licence("expiry" -> "2000-01-01", "product" -> "Other").ensureValid())
    refused("Incorrect product: Other")(licence("product" -> "Other").ensureValid())
    refused("Can't parse version: two")(licence("major-version" -> "two").ensureValid())
    refused("Incorrect version: 3")(licence("major-version" -> "3").ensureValid())
    // With no expiry key, hasExpired throws instead of answering.
    refused("No expiry date")(Licence.build(product, new LicenceReader(Map())).hasExpired)
    assertFalse(licence("expiry" -> "2999-01-01").hasExpired)
  }

  @Test def holdersSetLicenceAndNotifyListeners(): Unit = {
    var changes = 0
    Elixir.registerInstance(classOf[LicenceChangeListener], new LicenceChangeListener {
      def licenceChanged(): Unit = changes += 1
    })
    val holder = new LicenceHolder(product)
    assertFalse(holder.getLicence.exists)
    // Building the holder already notified the listener once; setLicence below makes it two.
    assertEquals(1, changes)
    val checked = new EmptyLicenceHolder with LicenceChecker
    assertNull(checked.getLicence)
    val lic = licence()
    checked.setLicence(lic)
    assertSame(lic, checked.getLicence)
    assertEquals(2, changes)
  }

  @Test def checksFollowTheHeldLicence(): Unit = {
    val holder = new EmptyLicenceHolder
    Elixir.registerInstance(classOf[ILicenceHolder], holder)
    holder.setLicence(licence("user" -> "Ann", "Reports" -> "Yes", "Reports_Edit" -> "Yes", "Charts" -> "No"))
    assertFalse(LicenceUtil.isReadOnly)
    assertTrue(LicenceUtil.isLicensed("Reports"))
    assertFalse(LicenceUtil.isLicensed("Maps"))
    // An absent feature counts as licensed here, but an explicit No does not.
    assertTrue(LicenceUtil.isLicensedDefaultYes("Maps"))
    assertFalse(LicenceUtil.isLicensedDefaultYes("Charts"))
    assertTrue(LicenceUtil.isEditable("Reports"))
    // A user named Viewer is expected to make the licence read-only.
    holder.setLicence(licence("user" -> "Viewer"))
    assertTrue(LicenceUtil.isReadOnly)
    holder.setLicence(licence("user" -> "Ann", "expiry" -> "2000-01-01", "Reports_Edit" -> "Yes"))
    // An expired licence refuses editing even with Reports_Edit set.
    assertFalse(LicenceUtil.isEditable("Reports"))
    holder.setLicence(new Licence(product))
    assertTrue(LicenceUtil.isReadOnly)
    assertFalse(LicenceUtil.isLicensed("Reports"))
  }

  @Test def unsignedLicenceIsNeitherSavedNorInstalled(): Unit = {
    val holder = new EmptyLicenceHolder
    Elixir.registerInstance(classOf[ILicenceHolder], holder)
    Elixir.registerInstance(classOf[IProduct], product)
    val file = new File(home, "test.lic")
    Files.write(file.toPath, "old".getBytes("UTF-8"))
    refused("Licence not available")(product.saveLicence(unsigned))
    refused("Licence not available")(DefaultUserUtil.saveLicence(unsigned))
    refused("Licence not available")(DefaultUserUtil.installLicence(unsigned.getBytes("UTF-8")))
    // No backup or new file appears and the old contents stay, so the refusal comes before any
    // write.
    assertEquals(List("test.lic"), home.list.toList)
    assertEquals("old", new String(Files.readAllBytes(file.toPath), "UTF-8"))
    // The holder never received the refused licence.
    assertNull(holder.getLicence)
  }

  @Test def backupKeepsEarlierBackups(): Unit = {
    val file = new File(home, "test.lic")
    for (i <- 1 to 3) {
      Files.write(file.toPath, ("v" + i).getBytes("UTF-8"))
      product.backupLicence(home, file)
    }
    // Trace: the first call makes .bak from v1, and the next two find it taken and use .bak0 and
    // then .bak1, so .bak keeps the oldest copy.
    assertEquals(List("test.lic.bak", "test.lic.bak0", "test.lic.bak1"), home.list.toList.sorted)
    assertEquals("v1", new String(Files.readAllBytes(new File(home, "test.lic.bak").toPath), "UTF-8"))
  }

  @Test def signingUsesTheHomeKeyAndStaysForeign(): Unit = {
    // No key file exists in the fresh home yet.
    refused("loadPrivateKey failed")(LicenceBuilder.getSignature(unsigned))
    val generator = KeyPairGenerator.getInstance("DSA")
    generator.initialize(1024)
    val pair = generator.generateKeyPair
    Files.write(new File(home, "private2005.key").toPath, pair.getPrivate.getEncoded)
    // The trailing newline is dropped before signing, as verifying against the text without it
    // shows.
    val signature = LicenceBuilder.getSignature(unsigned + "\n")
    val verifier = Signature.getInstance("DSA")
    verifier.initVerify(pair.getPublic)
    verifier.update(unsigned.getBytes("UTF-8"))
    assertTrue(verifier.verify(signature))
    // A signature line starts with a plus; a signature from this freshly generated key is still
    // refused with Verify Error.
    assertEquals(Left("Verify Error"),
      LicenceReader.read(unsigned + "\n+" + Base64.encodeBase64String(signature)))
  }
}
