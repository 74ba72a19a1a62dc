/*
 * Validates an operation's JSON parameters against its entry in ExtendedContract.specs, adds
 * operation-specific checks, then streams strict UTF-8 input line by line into a subclass's run
 * and writes whatever run emits back out as UTF-8. A private ByteStreamOperator delegate does the
 * byte-level work, and each public entry that takes parameters validates them before handing off
 * to it. Cancellation is polled through the thread's interrupt flag during reading, emitting and
 * replacing.
 */
package xstream.galaxy

import java.io.*
import java.nio.charset.{CodingErrorAction, StandardCharsets}
import java.util.Locale
import java.util.concurrent.CancellationException
import scala.jdk.CollectionConverters.*
import com.fasterxml.jackson.databind.JsonNode
import xstream.execution.*
import xstream.operator.*
import Genetics.iupac

/** Bounded streaming extended Text primitives. */
abstract class ExtendedOperator(val operation: String) extends TransformOperator:
  /**
   * isInterrupted leaves the flag set, so once a thread is interrupted every later check throws
   * too.
   */
  protected def active(): Unit = if Thread.currentThread.isInterrupted then throw CancellationException("operator cancelled")
  /**
   * For an operation absent from the specs this is a missing node, so the property set is empty
   * and any supplied parameter fails as unknown.
   */
  protected def spec: JsonNode = ExtendedContract.specs.path(operation)

  protected def validate(p: JsonNode): Unit =
    require(p != null && p.isObject, "parameters must be an object")
    val props = spec.path("parameters").path("properties")
    // Only unknown names are rejected here; omitted parameters later fall back to schema defaults
    // through param.
    require(p.fieldNames.asScala.forall(props.has), "unknown parameter")
    p.fields.asScala.foreach(e => check(e.getValue, props.path(e.getKey)))
    if Set("replace_text_in_line", "replace_text_in_column", "find_and_replace")(operation) then
      // An empty needle would match at every position, so replace could never advance past a
      // match.
      require(text("find", p).nonEmpty, "find must not be empty")
    if operation == "unfold_column" then require(text("separator", p).nonEmpty, "separator must not be empty")
    if Set("arrange_columns", "remove_columns_by_header")(operation) then
      val a = param(p, "names").elements.asScala.map(_.asText).toVector
      // Tabs are excluded because these names are compared against header fields split on tabs.
      require(a.nonEmpty && a.distinct.size == a.size && a.forall(x => x.nonEmpty && !x.contains('\t')), "names must be nonempty and unique")
    // Widths are summed as Long so large entries cannot wrap, and the 1048576 cap equals the
    // per-line limit in lines.
    if operation == "fixed_width_to_tabular" then require(param(p, "widths").size > 0 && param(p, "widths").elements.asScala.map(_.asInt.toLong).sum <= 1048576L, "widths must be nonempty and fit line budget")
    if operation == "find_subsequences" then require(text("pattern", p).nonEmpty && text("pattern", p).toUpperCase(Locale.ROOT).forall(iupac.contains), "invalid IUPAC motif")
    if operation == "motif_flank_counts" then
      val a = param(p, "motifs").elements.asScala.map(_.asText).toVector
      require(a.nonEmpty && a.distinct.size == a.size, "motifs must be nonempty and unique")
      a.foreach { s =>
        // The -1 limit keeps empty pieces, so "=ACGT" and "tata=" fail the nonempty test and
        // "a=b=c" fails the length test, while "tata=TATAAA" passes.
        val v = s.split("=", -1)
        require(v.length <= 2 && v.forall(_.nonEmpty) && v.last.length <= 128 && v.last.toUpperCase(Locale.ROOT).forall(c => "ACGTN".contains(c)), "motifs must be [name=]literal DNA")
      }
    // The +1 covers the newline row appends; text of 99 characters with times 200000 gives 100 ×
    // 200000 = 20000000, which exceeds 16777216 and is rejected.
    if operation == "recurring_lines" then require((text("text", p).length.toLong + 1) * param(p, "times").asInt <= 16777216L, "repeat output exceeds 16 MiB characters")
    if operation == "vcf_to_pgsnp" then require(param(p, "sample_column").asInt == 0 || param(p, "sample_column").asInt >= 10, "VCF sample_column must be zero or at least 10")

  private def check(value: JsonNode, schema: JsonNode): Unit =
    schema.path("type").asText match
      case "string" =>
        // CR, LF and NUL are refused because the output is line based; maxLength defaults to 4096
        // when the schema gives none.
        require(value.isTextual && value.asText.length <= schema.path("maxLength").asInt(4096) && !value.asText.exists(c => c == '\r' || c == '\n' || c == 0), "invalid text parameter")
        // Enum membership uses JsonNode equality, so the value must match in both type and
        // content.
        if schema.has("enum") then require(schema.path("enum").elements.asScala.exists(_ == value), "unsupported parameter value")
      case "boolean" => require(value.isBoolean, "parameter must be boolean")
      case "array" =>
        require(value.isArray && value.size <= schema.path("maxItems").asInt(128), "invalid parameter array")
        // Each element is checked recursively against the items schema, after maxItems (default
        // 128) bounds the count.
        value.elements.asScala.foreach(check(_, schema.path("items")))
      case "integer" => require(value.isIntegralNumber && value.canConvertToInt && value.asInt >= schema.path("minimum").asInt && value.asInt <= schema.path("maximum").asInt, "integer parameter outside allowed bounds")

  private def text(k: String, p: JsonNode) = param(p, k).asText
  /**
   * An explicit value wins; otherwise the schema default is used, which is a missing node when no
   * default exists.
   */
  protected def param(p: JsonNode, k: String): JsonNode = Option(p.get(k)).getOrElse(spec.path("parameters").path("properties").path(k).path("default"))

  /** Splits strict UTF-8 input into lines; LF, CR and CRLF each end a line. */
  protected def lines(input: InputStream)(f: String => Unit): Unit =
    // The one-character pushback allows a CR to look at the next character, and REPORT makes
    // malformed bytes throw instead of being replaced.
    val r = PushbackReader(BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT))), 1)
    val b = java.lang.StringBuilder(); var c = r.read(); var ticks = 0
    while c != -1 do
      // The mask polls cancellation at ticks 0, 4096, 8192 and so on.
      if (ticks & 0xfff) == 0 then active(); ticks += 1
      if c == '\n' || c == '\r' then
        // CRLF is treated as one ending, and any other follower is pushed back, so "a\r\rb" yields
        // "a", "" and "b".
        if c == '\r' then { val n = r.read(); if n != -1 && n != '\n'.toInt then r.unread(n) }
        f(b.toString); b.setLength(0)
      else { require(b.length < 1048576, "line exceeds 1 MiB characters"); b.append(c.toChar) }
      c = r.read()
    // A final unterminated line is still delivered, but a trailing newline adds no empty line, and
    // empty input calls f zero times.
    if b.length > 0 then f(b.toString); active()

  protected def run(input: InputStream, emit: String => Unit, p: JsonNode): Unit
  protected def format = "text"

  private val delegate: ByteStreamOperator = new ByteStreamOperator:
    def outputFormat = ExtendedOperator.this.format
    override def transform(i: InputStream, o: OutputStream, p: JsonNode): Unit =
      validate(p); active()
      val out = BufferedWriter(OutputStreamWriter(o, StandardCharsets.UTF_8))
      // The cap applies to each emitted string, not to the total output; the writer is flushed but
      // o is left open.
      run(i, s => { active(); require(s.length <= 16 * 1024 * 1024, "output exceeds row budget"); out.write(s) }, p)
      active(); out.flush()

  def inputPorts = Vector("source")
  def transformInputs(inputs: Map[String, InputStream], o: OutputStream, p: JsonNode): Unit =
    // The key set must be exactly {"source"}, so any extra port fails as well.
    require(inputs.keySet == Set("source"), "expected source input")
    transform(inputs("source"), o, p)
  def transform(i: InputStream, o: OutputStream, p: JsonNode): Unit = delegate.transform(i, o, p)
  def inferOutputs(i: Map[String, StreamDescriptor], p: JsonNode): InferenceResult = { validate(p); delegate.inferOutputs(i, p) }
  def previewOutputs(i: Map[String, StreamDescriptor], p: JsonNode, l: PreviewLimits) = { validate(p); delegate.previewOutputs(i, p, l) }
  def process(c: OperatorContext): Unit = { validate(c.params); delegate.process(c) }
