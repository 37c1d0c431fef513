/*
 * Tests the script engine wrapper: direct and static evaluation, compilation, assignments kept in
 * a scope's bindings, and refusal of an unknown engine name.
 */
package com.alvator.v2.script

import javax.script.ScriptContext

import org.junit.Assert._
import org.junit.Test

class ScriptEngineTest {
  /**
   * Results come back as some Number subtype, so they are compared as ints.
   */
  private def number(value: AnyRef) = value.asInstanceOf[Number].intValue

  @Test def evaluatesCompilesAndKeepsScriptAssignments(): Unit = {
    val engine = new ScriptEngine()
    assertEquals(3, number(engine.eval("1 + 2")))
    assertEquals(4, number(ScriptEngine.eval("2 + 2")))
    assertTrue(engine.isCompilable)
    assertEquals(6, number(engine.compile("2 * 3").get.eval()))
    val scope = ScriptEngine.scope(Map("x" -> Integer.valueOf(2)))
    ScriptEngine.eval(scope, "y = x + 1")
    // Built from the scope's engine bindings, so it sees y, which the script assigned.
    val env = ScriptEnv.build(engine, scope.getBindings(ScriptContext.ENGINE_SCOPE))
    assertTrue(env.isDefinedAt("y"))
    assertEquals(3, env("y").toDouble.toInt)
    assertFalse(env.isDefinedAt("z"))
  }

  @Test def unknownEngineIsRefused(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException], () => new ScriptEngine("no-such-engine"))
    assertTrue(e.getMessage.contains("not available"))
  }
}
