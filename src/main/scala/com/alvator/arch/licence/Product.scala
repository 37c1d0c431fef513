/*
 * Describes a licensed product and installs new licence text for it. saveLicence checks the text
 * with LicenceReader.read, then builds a Licence and validates it. It writes the raw text to a
 * file named licenceName in the user's home directory, first moving any existing file aside. It
 * then passes the new licence to the registered ILicenceHolder.
 */
package com.alvator.arch.licence
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.File
import java.io.IOException

import com.alvator.arch.Elixir;
import com.alvator.v2.ARM;

class Product(val licenceName: String, val productName: String, val majorVersion: Int) extends IProduct {
 
  def getLicenceName(): String = licenceName

  def getProductName(): String = productName
  def getMajorVersion(): Int = majorVersion

  def saveLicence(licenceText: String): Unit = {
    LicenceReader.read(licenceText) match {
    case Left(error) =>
      throw new LicenceException(error)
    case Right(lr) =>
      try {
        val newLicence = Licence.build(this, lr)
        newLicence.ensureValid()
        // The home directory is only touched after ensureValid returns, so the existing file stays
        // in place until the new licence has been built and checked.
        val licDir = new File(System.getProperty("user.home"))
        val lic = new File(licDir, licenceName)
        if (lic.exists()) {
          backupLicence(licDir, lic)
        }
        ARM.run { arm =>
          val w = arm.manage(
            new OutputStreamWriter(
              new FileOutputStream(lic),
              "UTF-8"))
          w.write(licenceText)
        }

        // The holder receives the new licence only after the file has been written.
        Elixir.get(classOf[ILicenceHolder]).setLicence(newLicence)
      } catch {
      case e: IOException =>
        throw new LicenceException("Licence Error: " + e, e)
      }
    }
  }

  def backupLicence(dir: File, f: File): Unit = {
    val base = f.getName + ".bak"
    // Finds the first free backup name: if x.bak exists it tries x.bak0, then x.bak1, and so on.
    var idx = 0
    var lic = base
    while (new File(dir, lic).exists()) {
      lic = base + idx
      idx += 1
    }
    f.renameTo(new File(dir, lic))
  }
}
