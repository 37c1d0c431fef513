package com.alvator.arch.licence

import scala.collection.JavaConversions._

import com.alvator.arch.Elixir.exit
import com.alvator.arch.Elixir.getAll
import com.alvator.v2.LoggingHelper

/**
 * Mix-in for ILicenceHolder to handle licence checks.
 */
trait LicenceChecker extends ILicenceHolder with LoggingHelper {
  /**
   * The check runs before the stacked setLicence stores anything, so a licence that fails
   * ensureValid is never stored.
   */
  abstract override def setLicence(lic: ILicence) {
    ensureValid(lic)
    super.setLicence(lic)
  }
  /**
   * Ensure that the required modules are licensed.
   */
  private def ensureValid(lic: ILicence) {
    try {
      lic.ensureValid
    }
    catch {
      // Any Throwable, including Errors, is logged and handed to exit(-1) instead of being
      // rethrown to the caller.
      case e: Throwable ⇒ {
        error("License Error: " + e)
        println("License Error: " + e)
        exit(-1)
      }
    }
  }
}
/**
 *  Implementation of ILicenceHolder.
 */
class LicenceHolder(val product: IProduct) extends ILicenceHolder {
  /**
   * This is null only until setLicence runs in the constructor body below.
   */
  private var licence: ILicence = null
  // Initialise to empty licence.
  setLicence(new Licence(product))
  /**
   * Get the current licence or null.
   */
  def getLicence(): ILicence = licence
  /**
   * Set the current licence.
   */
  def setLicence(lic: ILicence) {
    this.licence = lic
    // Listeners are notified on every set, even when the same licence is set again.
    notifyLicenceChange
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
/**
 *  Default implementation of ILicenceHolder.
 */
class EmptyLicenceHolder extends ILicenceHolder {
  /**
   * This stays null until setLicence is first called.
   */
  private var licence: ILicence = null
  /**
   * Get the current licence or null.
   */
  def getLicence(): ILicence = licence
  /**
   * Set the current licence.
   */
  def setLicence(lic: ILicence) {
    this.licence = lic
    notifyLicenceChange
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
