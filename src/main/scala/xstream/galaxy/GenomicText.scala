/*
 * Three line-oriented text operators share one implementation: trimming characters from whole
 * lines or from one tab-separated column, expanding interval rows into fixed-size windows, and
 * filtering VCF records. The operation string chooses both the parameter schema checked by
 * validate and the per-line branch in row. Each public entry point validates parameters and then
 * hands off to a ByteStreamOperator delegate. That delegate decodes UTF-8 strictly, splits lines
 * itself, sends each line to row, and writes results through one buffered writer that is flushed
 * at the end. Cancellation is polled through the thread's interrupt flag while reading, per row
 * and per emitted line.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import xstream.execution.*
import xstream.operator.{ByteStreamOperator, OperatorContext, TransformOperator}

import java.io.{InputStream, OutputStream}
import java.util.concurrent.CancellationException
import scala.jdk.CollectionConverters.*

/**
 * The operation name is fixed per instance; the three singletons at the bottom are the only
 * subclasses shown.
 */
abstract class GenomicTextOperator(val operation: String) extends TransformOperator:
  /**
   * isInterrupted only reads the flag and does not clear it, so after the first interrupt every
   * later check throws too.
   */
  private def active(): Unit = if Thread.currentThread().isInterrupted then throw CancellationException("operator cancelled")
  /**
   * An absent key yields the default, and the default is range-checked as well. A fractional JSON
   * number such as 3.5 fails isIntegralNumber, and values outside 0..max are rejected.
   */
  private def integer(p: JsonNode, key: String, default: Int, max: Int = 1_000_000_000): Int =
    val n = p.get(key)
    require(n == null || (n.isIntegralNumber && n.canConvertToInt), s"$key must be an integer")
    val v = if n == null then default else n.asInt()
    require(v >= 0 && v <= max, s"$key outside allowed range")
    v
  private def text(p: JsonNode, key: String, default: String = ""): String =
    // A missing key gives the default through asText(default); tabs, CR and LF are refused so a
    // value cannot split a record.
    require(!p.has(key) || p.path(key).isTextual, s"$key must be text")
    val s = p.path(key).asText(default)
    require(s.length <= 4096 && s.indexWhere(c => c == '\n' || c == '\r' || c == '\t') < 0, s"$key invalid or too long")
    s
  private def boolean(p: JsonNode, key: String): Boolean =
    require(!p.has(key) || p.path(key).isBoolean, s"$key must be boolean")
    p.path(key).asBoolean(false)

  private def tags(p: JsonNode, key: String): Set[String] =
    val s = text(p, key)
    if s.isEmpty then Set.empty
    else
      // The -1 limit keeps empty items, so "DP," produces an empty tag that fails the pattern
      // instead of being silently dropped.
      val a = s.split(",", -1)
      require(a.length <= 128 && a.forall(_.matches("[A-Za-z_][A-Za-z0-9_.]*")), "invalid INFO tags")
      a.toSet

  private def validate(p: JsonNode): Unit =
    require(p != null && p.isObject, "parameters must be an object")
    val keys = operation match
      case "trim" => Set("column", "start", "end", "ignore_prefixes", "fastq")
      case "make_windows" => Set("window_size", "offset", "start_column", "end_column")
      case _ => Set("reference_sequence", "region", "quality", "quality_operator", "keep_info", "discard_info", "pass_only")
    // The Set is used as a predicate, so any key outside this operation's schema is rejected.
    require(p.fieldNames.asScala.forall(keys), "unknown parameter")
    operation match
      case "trim" =>
        integer(p, "column", 0, 65_536); val start = integer(p, "start", 1, 1_048_576); val end = integer(p, "end", 0, 1_048_576)
        require(start >= 1 && (end == 0 || end >= start), "start must be positive and end zero or at least start")
        text(p, "ignore_prefixes"); boolean(p, "fastq")
      case "make_windows" =>
        require(integer(p, "window_size", 500) > 0, "window_size must be positive"); integer(p, "offset", 0)
        val start = integer(p, "start_column", 2, 65_536); val end = integer(p, "end_column", 3, 65_536)
        require(start > 0 && end > 0 && start != end, "coordinate columns must be positive and distinct")
      case _ =>
        val ref = text(p, "reference_sequence"); val region = text(p, "region")
        require(ref.isEmpty || region.isEmpty, "choose reference_sequence or region, not both")
        require(!ref.exists(_.isWhitespace), "reference sequence cannot contain whitespace")
        if region.nonEmpty then
          require(region.matches("[^:\\s]+:[0-9]+\\.\\.[0-9]+"), "region must be reference:start..end")
          // Example: "chr1:100..200" gives bounds 100 and 200; the regex above guarantees both
          // parts parse as digits.
          val bounds = region.split(":", 2)(1).split("\\.\\.").map(_.toLong); require(bounds(0) > 0 && bounds(1) >= bounds(0), "region coordinates must be positive and ordered")
        val logic = text(p, "quality_operator", "none"); require(Set("none","eq","le","lt","ge","gt")(logic), "unknown quality_operator")
        require(!p.has("quality") || p.path("quality").isNumber, "quality must be numeric"); val quality = p.path("quality").asDouble(0.0); require(java.lang.Double.isFinite(quality) && quality >= 0, "quality must be finite and nonnegative")
        require(tags(p, "keep_info").isEmpty || tags(p, "discard_info").isEmpty, "keep_info and discard_info are mutually exclusive")
        boolean(p, "pass_only")

  private val delegate = new ByteStreamOperator:
    def outputFormat: String = operation match
      case "make_windows" => "bed"; case "vcf_extract" => "vcf"; case _ => "text"
    override def transform(input: InputStream, output: OutputStream, p: JsonNode): Unit =
      validate(p); active()
      // The one-character pushback lets the reader peek after a CR. REPORT makes malformed UTF-8
      // raise an error instead of being replaced.
      val reader = java.io.PushbackReader(java.io.BufferedReader(java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8.newDecoder().onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)), 8192), 1)
      val out = java.io.BufferedWriter(java.io.OutputStreamWriter(output, java.nio.charset.StandardCharsets.UTF_8), 8192)
      // Counts every line handed to row, including empty ones, so FASTQ parity depends on raw line
      // order.
      var index = 0L
      val region = if operation == "vcf_extract" then text(p, "region") else ""
      val bounds = if region.isEmpty then None else
        val a = region.split(":", 2); val b = a(1).split("\\.\\."); Some((a(0), b(0).toLong, b(1).toLong))
      val keep = if operation == "vcf_extract" then tags(p, "keep_info") else Set.empty[String]
      val discard = if operation == "vcf_extract" then tags(p, "discard_info") else Set.empty[String]
      // Always writes LF, so CR or CRLF input comes out LF-terminated.
      def emit(s: String): Unit = { active(); require(s.length <= 2_097_152, "output row exceeds 2 MiB characters"); out.write(s); out.write("\n") }
      // Cuts by code point, with a 1-based start and an inclusive end (0 meaning to the end)
      def trimmed(s: String): String =
        val count = s.codePointCount(0, s.length)
        // Example: "ACGTAC" with start 2 and end 4 gives from 1 and until 4, so "CGT". A start
        // past the end gives an empty string.
        val from = math.min(count, integer(p, "start", 1) - 1)
        val end = integer(p, "end", 0); val until = if end == 0 then count else math.min(count, end)
        s.substring(s.offsetByCodePoints(0, from), s.offsetByCodePoints(0, until))
      def row(line: String): Unit =
        active(); val current = index; index = Math.addExact(index, 1)
        operation match
          case "trim" =>
            // Empty lines produce no output here, but they have already advanced index.
            if line.nonEmpty then
              // In FASTQ mode the header and separator lines (even indices) pass through untouched
              val ignored = (boolean(p, "fastq") && current % 2 == 0) ||
                text(p, "ignore_prefixes").codePoints().toArray.contains(line.codePointAt(0))
              if ignored then emit(line) else
                val col = integer(p, "column", 0, 65_536)
                if col == 0 then emit(trimmed(line)) else
                  // The -1 limit keeps trailing empty fields, so rejoining keeps the original
                  // column count.
                  val f = line.split("\t", -1); require(col <= f.length, "selected column does not exist"); f(col - 1) = trimmed(f(col - 1)); emit(f.mkString("\t"))
          case "make_windows" =>
            // strip also removes leading and trailing tabs, so edge empty fields are lost before
            // column lookup.
            if line.strip.nonEmpty && !line.strip.startsWith("#") then
              val f = line.strip.split("\t", -1); val a = integer(p, "start_column", 2, 65_536) - 1; val b = integer(p, "end_column", 3, 65_536) - 1
              require(math.max(a, b) < f.length, "coordinate column does not exist"); val start = f(a).toLong; val end = f(b).toLong
              require(start >= 0 && end >= start, "interval must have nonnegative ordered coordinates")
              val size = integer(p, "window_size", 500).toLong; val offset = integer(p, "offset", 0)
              // An offset of 0 means adjacent windows with stride equal to size.
              val stride = if offset == 0 then size else offset.toLong
              // Example: start 0, end 1000, size 500, offset 250 gives (1000-500)/250+1 = 3
              // windows: 0-500, 250-750, 500-1000. Intervals shorter than size produce nothing.
              val count = if end - start < size then 0L else (end - start - size) / stride + 1
              // Caps at 100,000 windows and an estimated output of at most 64 MiB for this row.
              require(count <= 100_000 && count * (line.length + 40L) * 2 <= 64L * 1024 * 1024, "interval window expansion exceeds budget")
              var i = 0L; var pos = start
              while i < count do
                active(); f(a) = pos.toString; f(b) = Math.addExact(pos, size).toString; emit(f.mkString("\t"))
                // pos advances only between windows, so no addition is done after the last one.
                i += 1; if i < count then pos = Math.addExact(pos, stride)
          case "vcf_extract" =>
            if line.startsWith("#") then emit(line)
            else if line.nonEmpty then
              val f = line.split("\t", -1); require(f.length >= 8, "VCF record requires at least eight fields")
              val pos = f(1).toLong; require(pos > 0, "VCF position must be positive")
              val ref = text(p, "reference_sequence")
              // A region also requires the chromosome to match, with inclusive bounds on POS.
              var accept = (ref.isEmpty || f(0) == ref) && bounds.forall { case (chrom, a, b) => f(0) == chrom && pos >= a && pos <= b }
              if accept && boolean(p, "pass_only") then accept = f(6) == "PASS"
              if accept && (keep.nonEmpty || discard.nonEmpty) then
                // Example: "DP=10;DB" gives {DP, DB}; a lone "." means no tags.
                val present = f(7).split(";", -1).filter(_ != ".").map(_.takeWhile(_ != '=')).toSet
                // keep needs at least one listed tag present; discard rejects the record if any
                // listed tag is present.
                accept = keep.isEmpty || keep.exists(present); accept = accept && !discard.exists(present)
              val logic = text(p, "quality_operator", "none")
              if accept && logic != "none" then
                // A missing QUAL fails every comparison.
                if f(5) == "." then accept = false else
                  val q = f(5).toDouble; require(java.lang.Double.isFinite(q) && q >= 0, "invalid VCF quality")
                  val target = p.path("quality").asDouble(0.0)
                  // The match covers exactly the five non-none operators that validate allows.
                  accept = logic match { case "eq" => q == target; case "ge" => q >= target; case "gt" => q > target; case "le" => q <= target; case "lt" => q < target }
              if accept then emit(line)
      // Splits lines on LF, CR or CRLF
      val line = StringBuilder()
      var ch = reader.read(); var seen = 0
      while ch != -1 do
        // Checks for cancellation once every 4096 characters.
        if (seen & 0xfff) == 0 then active(); seen += 1
        if ch == '\r'.toInt || ch == '\n'.toInt then
          if ch == '\r'.toInt then
            // A CR followed by LF is one terminator; any other character is pushed back to start
            // the next line.
            val next = reader.read(); if next != -1 && next != '\n'.toInt then reader.unread(next)
          row(line.toString); line.setLength(0)
        else
          // read returns UTF-16 units, so a surrogate pair is appended as two chars and counts
          // twice toward the limit.
          require(line.length < 1_048_576, "line exceeds 1 MiB characters"); line.append(ch.toChar)
        ch = reader.read()
      // A final line without a terminator is still processed.
      if line.length > 0 then row(line.toString)
      // Flushes without closing, so the output stream stays open for the caller.
      active(); out.flush()

  def transform(in: InputStream, out: OutputStream, p: JsonNode): Unit = delegate.transform(in, out, p)
  /**
   * Validates before inference so a bad schema fails here rather than in the delegate.
   */
  def inferOutputs(in: Map[String, StreamDescriptor], p: JsonNode): InferenceResult =
    validate(p)
    delegate.inferOutputs(in, p)
  def previewOutputs(in: Map[String, StreamDescriptor], p: JsonNode, l: PreviewLimits): Map[String, OutputSample] =
    validate(p)
    delegate.previewOutputs(in, p, l)
  /**
   * Parameters come from the context here, and process runs through the same delegate after
   * validation.
   */
  def process(ctx: OperatorContext): Unit = { validate(ctx.params); delegate.process(ctx) }

object Trim extends GenomicTextOperator("trim")
object MakeWindows extends GenomicTextOperator("make_windows")
object VcfExtract extends GenomicTextOperator("vcf_extract")
