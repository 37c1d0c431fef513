package com.alvator.arch.licence

import com.alvator.v2.{ARM, LoggingHelper, RichIO}

import java.io.{BufferedReader, File, FileInputStream, 
  InputStream, InputStreamReader}
import java.text.SimpleDateFormat
import java.util.{Calendar, Locale}

import scala.collection.JavaConversions._

/**
 * A class that encapsulates the information contained in a software product
 * licence, as read by a LicenceReader.
 *
 * @param product The product associated with this licence
 */

class Licence(val product: IProduct, val optReader: Option[LicenceReader]) 
  extends ILicence {

  /**
   * Reads the licence once, at construction; any failure leaves optReader as None instead of
   * throwing.
   */
  def this(product: IProduct) = this(product, Licence.buildReader(product))

  /**
   * Get the value of a specific licence property.
   *
   * @param key the property name
   * @return the value associated with <code>key</code>
   */

  def getProperty(key: String): String = optReader match {
    case Some(reader) => reader.getProperty(key)
    case None => licenceNotFound()
  }
 
  /**
   * Enumerate the names of the properties that exist for the licence. 
   *
   * @return an array of property names that exist for the licence
   */

  def getKeys(): Array[String] = optReader match {
    case Some(reader) => reader.getKeys
    case None => licenceNotFound()
  }

  /**
   * Return true if the licence exists.  Unlike the other accessors, this doesn't
   * throw an error if the licence is not found.
   *
   * @return true if the licence exists
   */
 
  def exists(): Boolean = optReader match {
    case Some(reader) => true
    case None => false
  }

  /**
   * Return true if this licence has expired.
   */

  def hasExpired(): Boolean = optReader match {
    case Some(reader) => reader.isExpired
    case None => licenceNotFound()
  }

  /**
   * Ensure that the licence is valid.
   *
   * @throws LicenceException if the licence is invalid: the application should not start
   * if this exception is thrown
   */

  def ensureValid(): Unit = optReader match {
    case Some(reader) => {
      // Expiry is checked before product name and major version, so an expired licence for the
      // wrong product reports "Licence expired".
      if(reader.isExpired) throw new LicenceException("Licence expired")
      val productName = reader.getProperty(LicenceConstants.PRODUCT)
      if (!product.getProductName.equals(productName)) {
        throw new LicenceException("Incorrect product: " + productName)
      }
      val versionString = reader.getProperty(LicenceConstants.MAJOR_VERSION)
      // NumberFormatException from the version parse becomes a LicenceException, so callers only
      // ever need to handle LicenceException here.
      try {
        val major = versionString.toInt
        if (product.getMajorVersion != major) {
          throw new LicenceException("Incorrect version: " + major)
        }
        verifyUser()
      } catch {
        case e: NumberFormatException => throw new LicenceException("Can't parse version: " + versionString)
      }
    }
    case None => licenceNotFound()
  }

  // Hook for additional user checks; does nothing by default
  def verifyUser(): Unit = ()

  /**
   * Returns Nothing, so it can stand in any match arm whatever that arm's result type.
   */
  def licenceNotFound(): Nothing = 
    throw new LicenceException("Licence not found: " + product.getLicenceName + "\n" + 
      "Please ensure the licence file is in either ./ext or your user home directory")

}

object Licence extends LoggingHelper {

  val DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd")
  DATE_FORMATTER.setCalendar(Calendar.getInstance(Locale.ENGLISH))

  def build(product: IProduct, lr: LicenceReader) = 
    new Licence(product, Some(lr))

  /**
   * Catches every exception, logs a warning and yields None, so a missing or malformed licence
   * only surfaces when an accessor calls licenceNotFound.
   */
  def buildReader(product: IProduct): Option[LicenceReader] = try {
      LicenceReader.read(getLicenceData(product)) match {
        case Left(err) => warn("Licence error: " + err); None
        case Right(reader) => Some(reader)
      }} catch { case e => warn("No Licence: " + e); None }

  def getLicenceData(product: IProduct): String = {
    // ARM closes the managed BufferedReader, and with it the wrapped stream, even if reading
    // fails.
    ARM.run { arm => 
      val is = getInputStream(product)
      val br = arm.manage(new BufferedReader(new InputStreamReader(is, "UTF-8")))
      RichIO.br2list(br).mkString("\n")
    }
  }
    
  def getInputStream(product: IProduct): InputStream = {
    debug("Looking for licence for " + product.getProductName + " version " + product.getMajorVersion)
    val licenceName = product.getLicenceName
    val f = new File(System.getProperty("user.home"), licenceName)
    debug("Looking for licence in file: " + f.getAbsolutePath)
    // Lookup order is the user home directory first, then the context class loader's resources.
    if (f.exists) 
      new FileInputStream(f)
    else {
      val cl = Thread.currentThread.getContextClassLoader
      debug("Looking for licence in class path: " + licenceName)
      val is = cl.getResourceAsStream(licenceName)
      if (is != null) 
        is
      else {
        debug("Licence not found in " + System.getProperty("user.home") + 
          " or in the class path as " + licenceName)
        // Neither source has the licence; opening the missing file throws FileNotFoundException,
        // which buildReader logs and turns into None.
        new FileInputStream(f)
      }
    }
  }

}
