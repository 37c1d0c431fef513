package com.alvator.v2

object System {
  /**
   * The system property of that name, if set.
   */
  def property(name: String): Option[String] = Option(java.lang.System.getProperty(name))
}
