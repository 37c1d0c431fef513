/*
 * Tests the Elixir registry and helpers: registration and lookup by type, error routing and
 * messages, directory properties, safe mode, extension loading from jar manifests and the shutdown
 * hook. Each test starts from Elixir.reset with the Elixir properties cleared and the home
 * property set to a new temporary directory. tearDown restores the values captured when the test
 * instance was built.
 */
package com.alvator.arch

import java.io.{File, FileOutputStream, IOException}
import java.nio.file.Files
import java.util.{ListResourceBundle, ResourceBundle}
import java.util.jar.{Attributes, JarFile, JarOutputStream, Manifest}

import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.io.Source

/** Records the calls it gets, as an application's handler would show them. */
class Recorder extends IErrorHandler with IOnShutdown {
  /**
   * Calls are kept in arrival order; both error overloads record the same prefix, so assertions
   * check only the message Elixir passes, not which overload it chose.
   */
  val calls = ListBuffer[String]()
  def error(msg: String): Unit = calls += "error:" + msg
  def userError(msg: String): Unit = calls += "userError:" + msg
  def warn(msg: String): Unit = calls += "warn:" + msg
  def info(msg: String): Unit = calls += "info:" + msg
  def error(msg: String, t: Throwable): Unit = calls += "error:" + msg
  def setProgress(msg: String): Unit = ()
  def onShutdown(): Unit = calls += "onShutdown"
}

/** An extension as a jar's manifest names it; it records the jar it was loaded from. */
class SampleExtension(jar: JarFile) {
  // Only the file name is kept, so assertions don't depend on the temporary home path.
  SampleExtension.loaded += new File(jar.getName).getName
}

object SampleExtension {
  /**
   * Shared by every test in the JVM, which is why the extension test clears it before loading.
   */
  val loaded = ListBuffer[String]()
}

class ElixirTest {
  private val keys = Seq(Elixir.ELIXIR_HOME, Elixir.ELIXIR_CONFIG, Elixir.ELIXIR_EXT,
    Elixir.ELIXIR_DB, Elixir.ELIXIR_SAFE_MODE)
  /**
   * JUnit builds a new instance per test, so these values are read before setUp clears the keys,
   * and tearDown puts them back.
   */
  private val saved = keys.map(k => k -> Option(System.getProperty(k)))
  private var home: File = _

  @Before def setUp(): Unit = {
    Elixir.reset()
    keys.foreach(System.clearProperty)
    home = Files.createTempDirectory("elixir").toFile
    System.setProperty(Elixir.ELIXIR_HOME, home.getPath)
  }

  @After def tearDown(): Unit = saved.foreach {
    case (k, Some(v)) => System.setProperty(k, v)
    case (k, None) => System.clearProperty(k)
  }

  @Test def registryCreatesReplacesAndFindsByType(): Unit = {
    Elixir.register(classOf[Recorder])
    val created = Elixir.get(classOf[Recorder])
    assertNotNull(created)
    assertSame(created, Elixir.getContainer.get(classOf[Recorder]))
    Elixir.register(classOf[IOnShutdown], classOf[Recorder])
    val shared = new Recorder
    Elixir.registerInstance(classOf[IErrorHandler], shared)
    // Three: the Recorder registered under its own class, the one created for IOnShutdown and the
    // shared instance, since lookup by type matches every registration whose instance implements
    // it.
    assertEquals(3, Elixir.getAll(classOf[IOnShutdown]).size)
    // A later registration replaces the earlier, and one instance is listed once.
    Elixir.registerInstance(classOf[IOnShutdown], shared)
    // The order follows registration, with created first.
    assertEquals(List(created, shared), Elixir.getAll(classOf[IOnShutdown]).asScala.toList)
    Elixir.reset()
    assertNull(Elixir.get(classOf[Recorder]))
    assertTrue(Elixir.getAll(classOf[IOnShutdown]).isEmpty)
  }

  @Test def errorsReachTheRegisteredHandler(): Unit = {
    val handler = new Recorder
    Elixir.registerInstance(classOf[IErrorHandler], handler)
    Elixir.error("e")
    Elixir.userError("u")
    Elixir.warn("w")
    // The handler gets the message combined with the exception's message, as getErrorMsg builds
    // it.
    Elixir.error("Save failed", new IOException("disk full"))
    assertEquals(List("error:e", "userError:u", "warn:w", "error:Save failed: disk full"),
      handler.calls.toList)
  }

  @Test def errorMessageBranches(): Unit = {
    // An exception without a message gives Unknown error, and a text that already contains the
    // exception's message doesn't repeat it.
    assertEquals("Save failed: Unknown error", Elixir.getErrorMsg("Save failed", new IOException()))
    assertEquals("Save failed: disk full",
      Elixir.getErrorMsg("Save failed: disk full", new IOException("disk full")))
    val caused = new IOException("write", new IOException("disk full"))
    // A cause's message is added in brackets, but when the text already contains the outer
    // message, the cause's message is appended instead, as the next line expects.
    assertEquals("Save failed: write (cause: disk full)", Elixir.getErrorMsg("Save failed", caused))
    assertEquals("Save failed write: disk full", Elixir.getErrorMsg("Save failed write", caused))
    val rb: ResourceBundle = new ListResourceBundle {
      def getContents = Array(Array[AnyRef]("k", "It's {0}"))
    }
    // The expected result keeps the apostrophe and fills {0} with the argument.
    assertEquals("It's 5", Elixir.getString(rb, "k", "5"))
  }

  @Test def directoriesAndConfigStream(): Unit = {
    assertEquals(home, Elixir.getHomeDir)
    assertEquals(new File(home, "config"), Elixir.getConfigDir)
    assertEquals(new File(home, "ext"), Elixir.getExtDir)
    assertEquals(new File(home, "help"), Elixir.getHelpDir)
    // A blank property counts as unset, so the db folder falls back to the home directory.
    System.setProperty(Elixir.ELIXIR_DB, " ")
    assertEquals(new File(home, "db"), Elixir.getDbDir)
    assertTrue(Seq("config", "ext", "help", "db").forall(new File(home, _).isDirectory))
    val other = new File(home, "other")
    Seq(Elixir.ELIXIR_CONFIG, Elixir.ELIXIR_EXT, Elixir.ELIXIR_DB).foreach(System.setProperty(_, other.getPath))
    assertEquals(other, Elixir.getConfigDir)
    assertEquals(other, Elixir.getExtDir)
    assertEquals(other, Elixir.getDbDir)
    Files.write(new File(other, "app.properties").toPath, "a=1".getBytes("UTF-8"))
    val in = Elixir.getConfigStream("app.properties")
    try assertEquals("a=1", Source.fromInputStream(in, "UTF-8").mkString) finally in.close()
    // A missing file gives null rather than an exception.
    assertNull(Elixir.getConfigStream("missing.properties"))
  }

  @Test def flagsAndTermination(): Unit = {
    assertFalse(Elixir.isSafeMode)
    System.setProperty(Elixir.ELIXIR_SAFE_MODE, "false")
    // Any set value, even false, is expected to turn safe mode on.
    assertTrue(Elixir.isSafeMode)
    assertTrue(Elixir.trustUnknownCodes)
    val e = assertThrows(classOf[TerminateException], () => Elixir.throwTerminate(3, "bye"))
    assertEquals(3, e.getCode)
    assertEquals("bye", e.getMessage)
  }

  @Test def extensionsLoadFromManifestAttribute(): Unit = {
    // Writes an empty jar whose main manifest attribute under key names SampleExtension; mkdirs
    // lets it sit in a subfolder.
    def jar(f: File, key: String): File = {
      val mf = new Manifest
      mf.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
      mf.getMainAttributes.put(new Attributes.Name(key), classOf[SampleExtension].getName)
      f.getParentFile.mkdirs()
      new JarOutputStream(new FileOutputStream(f), mf).close()
      f
    }
    SampleExtension.loaded.clear()
    jar(new File(home, "ext/sub/named.jar"), Elixir.ELIXIR_EXTENSION)
    val other = jar(new File(home, "ext/other.jar"), "Other-Extension")
    // Only the jar under the expected attribute loads, found in a subfolder of ext; other.jar is
    // skipped.
    Elixir.loadExtensions()
    assertEquals(List("named.jar"), SampleExtension.loaded.toList)
    Elixir.loadExtension(other, "Other-Extension")
    assertEquals(List("named.jar", "other.jar"), SampleExtension.loaded.toList)
  }

  @Test def shutdownHookGoesOnAfterAFailingCallback(): Unit = {
    Elixir.registerInstance(classOf[IOnShutdown], new IOnShutdown {
      def onShutdown(): Unit = throw new IllegalStateException("boom")
    })
    val last = new Recorder
    Elixir.registerInstance(classOf[Recorder], last)
    // The hook is run directly, not at JVM exit, and the throwing callback must not keep the
    // Recorder, an IOnShutdown by its own registration, from being called.
    new ElixirShutdownHook().run()
    assertEquals(List("onShutdown"), last.calls.toList)
  }
}
