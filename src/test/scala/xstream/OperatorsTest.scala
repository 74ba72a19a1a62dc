/*
 * Runs every case from the five case lists as a named dynamic test, and checks that the catalog
 * and the cases cover the same operators.
 */
package xstream

import java.util.stream.Stream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{DynamicTest, Test, TestFactory}
import scala.jdk.CollectionConverters._

/** One case an operator: run through bin/xstream's own path on input written here. */
final case class Case(operator: String, params: String, inputs: Seq[(String, String, String)], expected: String)

object Case {
  /**
   * The default .txt names keep inputs as raw bytes, since Cli parses only .arrow names.
   */
  def src(text: String, name: String = "in.txt") = ("source", name, text)
  def ref(text: String, name: String = "ref.txt") = ("reference", name, text)
}

class OperatorsTest {
  private val cases = TextCases.all ++ SequenceCases.all ++ GenomicCases.all ++ TableCases.all ++ RecordsCases.all

  @TestFactory def everyOperator(): Stream[DynamicTest] = cases.map { c =>
    DynamicTest.dynamicTest(c.operator, () => {
      val r = Cli.run(c.operator, c.params, c.inputs*)
      assertEquals((0, "", c.expected), (r.code, r.err, r.shown))
    })
  }.asJava.stream

  @Test def everyCatalogOperatorHasACase(): Unit = {
    assertEquals(212, Catalog.operators.size)
    // Catalog operators without a case; an empty result means full coverage.
    assertEquals(Vector.empty, (Catalog.operators.keySet -- cases.map(_.operator)).toVector.sorted)
  }
}
