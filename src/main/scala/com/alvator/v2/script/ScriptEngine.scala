/*
 * Wraps a javax.script engine that is looked up by name from one shared ScriptEngineManager, and
 * construction fails if that name is unknown. The companion's eval helpers build a fresh wrapper
 * on each call, using the configured default engine. The companion's scope method copies a Scala
 * map into a new context as its engine-scope bindings.
 */
package com.alvator.v2.script

import java.util.HashMap
import javax.script._

import com.alvator.v2.{LoggingHelper, System}

class ScriptEngine(val name: String) extends LoggingHelper {
  debug("ScriptEngine(" + name + ") created")

  private val engine = ScriptEngine.Manager.getEngineByName(name)
  // getEngineByName returns null when no factory matches, so require turns that into an
  // IllegalArgumentException.
  require(engine != null, "ScriptEngine \"" + name + "\" not available")

  /**
   * The "com.alvator.script" property chooses the engine, and "javascript" is used when it is
   * absent.
   */
  def this() = this(System.property("com.alvator.script").getOrElse("javascript"))

  def isCompilable(): Boolean = engine.isInstanceOf[Compilable]

  /**
   * Gives None for engines that do not implement Compilable, instead of failing.
   */
  def compile(script: String): Option[CompiledScript] =
    if (isCompilable)
      Some(engine.asInstanceOf[Compilable].compile(script))
    else
      None

  def eval(scope: ScriptContext, code: String): AnyRef = engine.eval(code, scope)

  def eval(code: String): AnyRef = engine.eval(code)
}

object ScriptEngine {
  val Manager = new ScriptEngineManager()

  def eval(code: String): Object = {
    val engine = new ScriptEngine()
    engine.eval(code)
  }

  def eval(scope: ScriptContext, code: String): Object = {
    val engine = new ScriptEngine()
    engine.eval(scope, code)
  }

  def scope(map: Map[String, AnyRef]): ScriptContext = {
    val cxt = new SimpleScriptContext
    val hm = new HashMap[String, AnyRef]()
    map.foreach(pair => hm.put(pair._1, pair._2))
    // Under ENGINE_SCOPE, each map key becomes a top-level variable for scripts run with this
    // context.
    cxt.setBindings(new SimpleBindings(hm), ScriptContext.ENGINE_SCOPE)
    cxt
  }
}
