package com.alvator.v2

import java.io.{Reader, StringReader}

object RichString {
  implicit class RichStringOps(val text: String) extends AnyVal {
    def reader(): Reader = new StringReader(text)

    /**
     * The text before and after the first c; ("text", "") when there is none.
     */
    def sliceAtFirst(c: Char): (String, String) = text.indexOf(c) match {
      case -1 => (text, "")
      case i => (text.substring(0, i), text.substring(i + 1))
    }
  }
}
