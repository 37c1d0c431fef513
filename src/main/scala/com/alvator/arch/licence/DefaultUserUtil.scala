package com.alvator.arch.licence

import java.io.{File, FileOutputStream, OutputStreamWriter}

import scala.collection.JavaConversions._

import com.alvator.arch.Elixir.get
import com.alvator.arch.Elixir.getAll

/**
 * Licence user identification.
 */
object DefaultUserUtil {
  /**
   * Write a new licence to disk.
   * @param licenceText the licence text
   */
  @throws(classOf[LicenceException])
  def saveLicence(licenceText: String) {
    val p = get(classOf[IProduct])
    val newLicence = LicenceReader.read(licenceText) match {
      case Left(a) ⇒
        throw new LicenceException(a)
      case Right(b) ⇒
        Licence.build(p, b)
    }
    // Ensure modules OK.
    newLicence.ensureValid
    // The licence file lives in the user's home directory and is named by the product's licence
    // name.
    val licDir = new File(System.getProperty("user.home"))
    val lic = new File(licDir, p.getLicenceName)
    // Move the old file aside first, because FileOutputStream truncates an existing file when it
    // opens it.
    if (lic.exists()) {
      backupLicence(licDir, lic)
    }
    // Write the new licence.
    try {
      val w = new OutputStreamWriter(new FileOutputStream(lic), "UTF-8")
      w.write(licenceText)
      w.close
      // The holder is only updated after the write succeeds, so a failed write keeps the current
      // licence.
      val holder = get(classOf[ILicenceHolder])
      holder.setLicence(newLicence)
      notifyLicenceChange
    } catch {
      case e: Exception ⇒
        throw new LicenceException("License Error: " + e, e)
    }
  }
  /**
   * Install a licence, do not save to disk.
   * @param bytes an encrypted licence
   */
  @throws(classOf[LicenceException])
  def installLicence(bytes: Array[Byte]) {
    val p = get(classOf[IProduct])
    val newLicence = LicenceReader.read(new String(bytes, "UTF-8")) match {
      case Left(a) ⇒
        throw new LicenceException(a)
      case Right(b) ⇒
        Licence.build(p, b)
    }
    // Ensure modules OK.
    newLicence.ensureValid
    val holder = get(classOf[ILicenceHolder])
    holder.setLicence(newLicence)
  }
  /**
   * Backup an old licence file.
   */
  private def backupLicence(dir: File, f: File) {
    val base = f.getName + ".bak"
    var idx = 0
    var lic = base

    // Tries name.bak, then name.bak1, name.bak2 and so on until a name is free, so earlier backups
    // are kept. With x.bak and x.bak1 present, the file becomes x.bak2.
    while (new File(dir, lic).exists) {
      idx = idx + 1
      lic = base + idx
    }
    f.renameTo(new File(dir, lic))
  }
  /**
   * Notify listeners of changed licence.
   */
  private def notifyLicenceChange() {
    getAll(classOf[LicenceChangeListener]).foreach { listener ⇒
      listener.licenceChanged
    }
  }
}
