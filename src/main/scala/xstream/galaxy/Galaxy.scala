/*
 * Runs line-oriented text transformations, with each singleton object below choosing one operation
 * by name. GalaxyOperator checks the JSON parameters and then hands the stream to a byte-stream
 * delegate. The delegate decodes UTF-8 strictly and splits the input into lines at CR, LF or CRLF.
 * It passes each line through emit, which applies the chosen operation and writes any result
 * followed by LF. Every public entry point validates the parameters before delegating, and emit
 * checks the thread's interrupt flag before handling each line.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import java.io._
import java.nio.charset.{CodingErrorAction, StandardCharsets}
import java.util.concurrent.CancellationException
import java.util.regex.{Matcher, Pattern}
import xstream.execution.{InferenceResult, OutputSample, PreviewLimits, StreamDescriptor}
import xstream.operator._
import scala.jdk.CollectionConverters._

/** Native replacements for Galaxy text-manipulation wrappers. */
abstract class GalaxyOperator(val operation: String) extends TransformOperator {
  /**
   * Values are regex fragments, so pipe and dot are escaped. They serve as split patterns for
   * columns and as the repeated unit in the condense and convert patterns.
   */
  private val delimiters = Map(
    "tab" -> "\t", "comma" -> ",", "dash" -> "-", "underscore" -> "_",
    "pipe" -> "\\|", "dot" -> "\\.", "whitespace" -> "(?U)\\s+",
    "space" -> " ", "colon" -> ":")

  /**
   * An absent key yields the default, and a non-string value fails with IllegalArgumentException.
   * Any value is capped at 4096 characters.
   */
  private def text(p: JsonNode, key: String, default: String): String = {
    val n = p.get(key); require(n == null || n.isTextual, s"$key must be a string")
    val s = if (n == null) default else n.asText(); require(s.length <= 4096, s"$key is too long"); s
  }
  /**
   * Each item is a single column or an ascending range, converted from 1-based to 0-based with
   * order and duplicates kept. For example, "c2-c4,c1" gives Vector(1, 2, 3, 0). The limit of -1
   * keeps empty items, so "c1,,c2" fails the pattern check.
   */
  private def columns(p: JsonNode): Vector[Int] = {
    val s = text(p, "columns", "c1").replaceAll("\\s+", "")
    val result = s.split(",", -1).toVector.flatMap { c =>
      require(c.matches("(?i)c[1-9][0-9]{0,5}(-c[1-9][0-9]{0,5})?"), "columns must use c1,c2 or c2-c4")
      // "c2-c4" splits into "c2" and "4", and stripPrefix strips the leading c. For a single
      // column, head and last are the same number.
      val ends = c.toLowerCase(java.util.Locale.ROOT).split("-c").map(_.stripPrefix("c").toInt); val end = ends.last
      require(end >= ends.head && end - ends.head < 1024, "invalid or excessive column range")
      ends.head to end map (_ - 1)
    }
    require(result.nonEmpty && result.size <= 1024, "select between 1 and 1024 columns"); result
  }
  /**
   * condense_characters, convert_delimiters and any other name accept only "character".
   */
  private def allowed = operation match {
    case "change_case" => Set("columns", "delimiter", "casing")
    case "cut_columns" => Set("columns", "delimiter")
    case "add_column" => Set("value", "iterate")
    case "merge_columns" => Set("columns")
    case _ => Set("character")
  }
  def validate(p: JsonNode): Unit = {
    require(p != null && p.isObject, "parameters must be an object")
    require(p.fieldNames.asScala.forall(allowed), "unknown parameter")
    if (Set("change_case", "cut_columns", "merge_columns")(operation)) columns(p)
    // Only seven delimiter names are accepted here, so space and colon are valid only as the
    // character parameter.
    if (Set("change_case", "cut_columns")(operation)) require(Set("tab", "comma", "dash", "underscore", "pipe", "dot", "whitespace")(text(p, "delimiter", "tab")), "unsupported delimiter")
    if (operation == "change_case") require(Set("upper", "lower")(text(p, "casing", "upper")), "casing must be upper or lower")
    if (Set("condense_characters", "convert_delimiters")(operation)) require(delimiters.contains(text(p, "character", "tab")), "unsupported character")
    if (operation == "add_column") {
      // The value becomes a whole tab-separated field, so tabs and line breaks would corrupt the
      // record layout.
      val v = text(p, "value", "1"); require(!v.exists(c => c == '\n' || c == '\r' || c == '\t'), "value cannot contain tabs or line breaks")
      require(!p.has("iterate") || p.get("iterate").isBoolean, "iterate must be boolean")
    }
  }

  private def boundedJoin(fields: Seq[String], separator: String): String = {
    // Rejects a joined line above 4 MiB characters before building it.
    require(fields.foldLeft(0L)(_ + _.length) + math.max(0, fields.size - 1).toLong * separator.length <= 4L * 1024 * 1024, "output line exceeds 4 MiB characters")
    fields.mkString(separator)
  }

  private def cancelled(): Unit = if (Thread.currentThread().isInterrupted) throw new CancellationException("operator cancelled")

  private val delegate: ByteStreamOperator = new ByteStreamOperator {
    def outputFormat = if (operation == "condense_characters") "text" else "tsv"
    override def transform(input: InputStream, output: OutputStream, p: JsonNode): Unit = {
      validate(p)
      // REPORT makes malformed or unmappable input throw a CharacterCodingException instead of
      // silently substituting characters.
      val reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)), 8192)
      val writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), 8192)
      val cols = if (Set("change_case", "cut_columns", "merge_columns")(operation)) columns(p) else Vector.empty
      // Operations without a delimiter parameter get tab here and never use it.
      val delimiter = delimiters(text(p, "delimiter", "tab"))
      val character = text(p, "character", "tab")
      // A run of the chosen character, such as ",,," for comma, matches as a single occurrence.
      val pattern = Pattern.compile(s"(?:${delimiters(character)})+")
      // Used as a literal, so condensing whitespace leaves a single space.
      val replacement = character match { case "tab"=>"\t"; case "space"=>" "; case "comma"=>","; case "dash"=>"-"; case "underscore"=>"_"; case "pipe"=>"|"; case "dot"=>"."; case "whitespace"=>" "; case "colon"=>":" }
      // A numeric value seeds the counter, so "5" with iterate yields 5, 6, 7. Any other value
      // starts at 0 and yields "id-0", "id-1".
      val value = text(p, "value", "1"); var counter: BigInt = if (value.matches("[0-9]+")) BigInt(value) else 0
      val numeric = value.matches("[0-9]+")

      def emit(current: String): Unit = {
        cancelled()
        val result = operation match {
        // Stripping first means leading or trailing whitespace, including tabs, creates no empty
        // edge fields.
        case "convert_delimiters" => Some(pattern.matcher(current.strip()).replaceAll("\t"))
        case "change_case" =>
          val selected = cols.toSet
          // The limit of -1 keeps trailing empty fields. The output is always tab-joined, whatever
          // the input delimiter was.
          Some(current.split(delimiter, -1).zipWithIndex.map { case (v, i) =>
            if (!selected(i)) v else if (text(p, "casing", "upper") == "upper") v.toUpperCase(java.util.Locale.ROOT) else v.toLowerCase(java.util.Locale.ROOT)
          }.mkString("\t"))
        case "condense_characters" => Some(pattern.matcher(current).replaceAll(Matcher.quoteReplacement(replacement)))
        // Comment lines are dropped rather than copied.
        case "cut_columns" if current.startsWith("#") => None
        case "cut_columns" =>
          // Without a limit, trailing empty fields are dropped, and a column past the end becomes
          // ".". For example, "a,b" with c1,c3 gives "a\t.".
          val fields = if (current.isEmpty) Array.empty[String] else current.split(delimiter)
          Some(boundedJoin(cols.map(i => fields.lift(i).getOrElse(".")), "\t"))
        case "add_column" =>
          val next = if (!p.path("iterate").asBoolean(false)) value else if (numeric) counter.toString else s"$value-$counter"
          counter += 1; Some(s"$current\t$next")
        case "merge_columns" if current.isEmpty || current.startsWith("#") => Some(current)
        case "merge_columns" =>
          val fields = current.split("\t", -1)
          // Missing indexes are skipped by flatMap. For example, "a\tb\tc" with c1,c3 gives
          // "a\tb\tc\tac".
          Some(boundedJoin(Vector(current, boundedJoin(cols.flatMap(fields.lift), "")), "\t"))
      }
      result.foreach { s => writer.write(s); writer.write('\n') }
      }

      // afterCR swallows the LF that follows a CR, so CRLF counts as a single break while a lone
      // CR or LF still ends a line.
      var ch = reader.read(); var afterCR = false; var count = 0; val line = new StringBuilder
      while (ch != -1) {
        // The count is checked every 4096 characters, so long lines without breaks can still be
        // cancelled.
        if ((count & 0x0fff) == 0) cancelled()
        count += 1
        if (ch == '\n' && afterCR) afterCR = false
        else if (ch == '\r' || ch == '\n') { emit(line.toString); line.setLength(0); afterCR = ch == '\r' }
        else { afterCR = false; require(line.length < 1024 * 1024, "line exceeds 1 MiB characters"); line.append(ch.toChar) }
        ch = reader.read()
      }
      // A final line without a terminator is still emitted. A trailing break adds no empty line.
      if (line.length > 0) emit(line.toString)
      // The writer is flushed but not closed, which leaves closing the output stream to the
      // caller.
      writer.flush()
    }
  }
  def transform(input: InputStream, output: OutputStream, p: JsonNode): Unit = delegate.transform(input, output, p)
  override def inferOutputs(inputs: Map[String, StreamDescriptor], p: JsonNode) = { validate(p); delegate.inferOutputs(inputs, p) }
  override def previewOutputs(inputs: Map[String, StreamDescriptor], p: JsonNode, limits: PreviewLimits) = { validate(p); delegate.previewOutputs(inputs, p, limits) }
  override def process(ctx: OperatorContext): Unit = { validate(ctx.params); delegate.process(ctx) }
}

/** Changes the case of the selected columns. */
object ChangeCase extends GalaxyOperator("change_case")

/** Collapses runs of the selected character to a single one. */
object CondenseCharacters extends GalaxyOperator("condense_characters")

/** Replaces runs of the selected character with a tab. */
object ConvertDelimiters extends GalaxyOperator("convert_delimiters")

/** Extracts selected columns in literal or range order. */
object CutColumns extends GalaxyOperator("cut_columns")

/** Appends selected source fields and concatenates them. */
object MergeColumns extends GalaxyOperator("merge_columns")

/** Appends a fixed or per-record incrementing value. */
object AddColumn extends GalaxyOperator("add_column")
