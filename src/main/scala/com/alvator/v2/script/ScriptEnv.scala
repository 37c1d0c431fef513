/*
 * Builds a ScriptEnv, a string-to-string partial function, by pairing an engine with a fresh
 * context around the given bindings.
 */
package com.alvator.v2.script

import javax.script.{Bindings, ScriptContext, SimpleScriptContext}

trait ScriptEnv extends PartialFunction[String, String]

object ScriptEnv {
  def build(engine: => ScriptEngine, bindings: Bindings): ScriptEnv = {
    def buildScope(bindings: Bindings): ScriptContext = {
      val ssc = new SimpleScriptContext()
      // The caller's bindings object is installed directly, not copied.
      ssc.setBindings(bindings, ScriptContext.ENGINE_SCOPE)
      ssc
    }
    new BasicScriptEnv(engine, buildScope(bindings))
  }
}
