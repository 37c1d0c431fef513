/*
 * Builds a small console application on the library: it registers printing handlers, a product and
 * its licence holder, prints the directories and loads extensions. It then installs a licence file
 * and evaluates a script when asked, and reports the licence state.
 */
package com.alvator.example

import java.nio.file.{Files, Paths}

import com.alvator.arch.{Elixir, IErrorHandler, IOnShutdown}
import com.alvator.arch.licence._
import com.alvator.v2.script.ScriptEngine

/**
 * A short application on the library. Options: --licence FILE installs a licence file,
 * --script CODE evaluates JavaScript. Run it as the README says.
 */
object Example {
  def main(args: Array[String]): Unit = {
    // Pairs each argument with the next, so a flag given as the last argument yields None.
    def option(name: String) = args.sliding(2).collectFirst { case Array(`name`, value) => value }

    new Elixir()
    Elixir.registerInstance(classOf[IErrorHandler], new IErrorHandler {
      def error(msg: String): Unit = println("Error: " + msg)
      def userError(msg: String): Unit = println("User error: " + msg)
      def warn(msg: String): Unit = println("Warning: " + msg)
      def info(msg: String): Unit = println("Info: " + msg)
      def error(msg: String, t: Throwable): Unit = println("Error: " + msg)
      def setProgress(msg: String): Unit = println("Progress: " + msg)
    })
    Elixir.registerInstance(classOf[IOnShutdown], new IOnShutdown {
      def onShutdown(): Unit = println("Shutting down")
    })
    Elixir.registerInstance(classOf[LicenceChangeListener], new LicenceChangeListener {
      def licenceChanged(): Unit = println("Licence changed")
    })
    val product = new Product("example.lic", "Example", 1)
    Elixir.registerInstance(classOf[IProduct], product)
    Elixir.registerInstance(classOf[ILicenceHolder], new LicenceHolder(product))

    println("Home: " + Elixir.getHomeDir)
    println("Config: " + Elixir.getConfigDir)
    println("Extensions: " + Elixir.getExtDir)
    println("Database: " + Elixir.getDbDir)
    Elixir.loadExtensions()

    option("--licence").foreach { path =>
      try {
        DefaultUserUtil.installLicence(Files.readAllBytes(Paths.get(path)))
        println("Licence installed from " + path)
      } catch {
        // A failed install is reported through the registered handler, which prints the message,
        // and the program goes on.
        case e: Exception => Elixir.error("Can't install licence " + path, e)
      }
    }
    // Looks the holder up through the registry rather than keeping a reference.
    println("Licence exists: " + Elixir.get(classOf[ILicenceHolder]).getLicence.exists)
    println("Read only: " + LicenceUtil.isReadOnly)
    println("Reports licensed: " + LicenceUtil.isLicensed("Reports"))

    // The script runs only when --script is given, and the result of eval is printed as it is.
    option("--script").foreach(code => println("Script " + code + " = " + new ScriptEngine().eval(code)))
  }
}
