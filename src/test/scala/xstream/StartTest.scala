package xstream

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StartTest {
  @Test def badParameterExitsWithError(): Unit = {
    val r = Cli.run("number_lines", """{"width":0}""", ("source", "a.txt", "x\n"))
    assertEquals((1, "", "error: integer parameter outside allowed bounds\n"), (r.code, r.text, r.err))
  }

  @Test def unknownOperatorExitsWithError(): Unit = {
    val r = Cli.run("no_such_operator", "{}")
    assertEquals((1, "error: unknown operator: no_such_operator\n"), (r.code, r.err))
  }
}
