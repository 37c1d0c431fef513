package com.alvator.v2

/**
 * Automatic resource management: every resource handed to manage is closed when the block of
 * ARM.run ends, also when it throws.
 */
class ARM {
  private var resources: List[AutoCloseable] = Nil

  def manage[R <: AutoCloseable](r: R): R = {
    resources ::= r
    r
  }

  /**
   * Closes in reverse order of managing. A close failure is thrown only when the block itself
   * did not fail; otherwise it is added to the block's failure as suppressed.
   */
  private def closeAll(primary: Throwable): Unit = {
    var failure = primary
    for (r <- resources) try r.close() catch {
      case t: Throwable => if (failure == null) failure = t else failure.addSuppressed(t)
    }
    if (primary == null && failure != null) throw failure
  }
}

object ARM {
  def run[A](block: ARM => A): A = {
    val arm = new ARM
    var failure: Throwable = null
    try block(arm)
    catch { case t: Throwable => failure = t; throw t }
    finally arm.closeAll(failure)
  }
}
