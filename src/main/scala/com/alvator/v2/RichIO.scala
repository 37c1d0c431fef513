/*
 * Extension methods for files and readers, and a helper collecting every line of a buffered
 * reader.
 */
package com.alvator.v2

import java.io.{BufferedReader, File, Reader}
import java.nio.file.Files

object RichIO {
  /**
   * All the lines of the reader.
   */
  def br2list(br: BufferedReader): List[String] =
    // Reads until readLine gives null; the reader is left open.
    Iterator.continually(br.readLine).takeWhile(_ != null).toList

  implicit class RichFile(val file: File) extends AnyVal {
    def /(name: String): File = new File(file, name)

    def data: Array[Byte] = Files.readAllBytes(file.toPath)
  }

  implicit class RichReader(val reader: Reader) extends AnyVal {
    def buffered: BufferedReader = new BufferedReader(reader)
  }
}
