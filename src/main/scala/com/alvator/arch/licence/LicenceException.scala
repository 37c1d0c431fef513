package com.alvator.arch.licence

/**
 * Checked exception for a licence that is missing, unreadable or invalid.
 */
class LicenceException(msg: String, cause: Throwable) extends Exception(msg, cause) {
  def this(msg: String) = this(msg, null)
}
