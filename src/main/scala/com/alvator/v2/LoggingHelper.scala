package com.alvator.v2

import org.apache.log4j.Logger

/**
 * Logging through log4j under the name of the class it is mixed into.
 */
trait LoggingHelper {
  /**
   * Lazy, so that it works in calls made before the mixing class's fields are set.
   */
  protected lazy val logger: Logger = Logger.getLogger(getClass)

  def debug(msg: String): Unit = logger.debug(msg)

  def warn(msg: String): Unit = logger.warn(msg)

  def error(msg: String): Unit = logger.error(msg)
}
