/*
 * Looks up names in a script context's engine-scope bindings, creating the engine and context
 * lazily on first use.
 */
package com.alvator.v2.script

import javax.script.{Bindings, ScriptContext}

/**
 * By-name arguments run only once, when engine or scope is first read.
 */
class BasicScriptEnv(_engine: => ScriptEngine, _scope: => ScriptContext) extends ScriptEnv {
	lazy val engine: ScriptEngine = _engine

	lazy val scope: ScriptContext = _scope

	lazy val bindings: Bindings = scope.getBindings(ScriptContext.ENGINE_SCOPE)

	def isDefinedAt(name: String) = bindings.containsKey(name)

	/**
	 * Needs a non-null value bound under name, since toString is called on it.
	 */
	def apply(name: String) = bindings.get(name).toString

}
