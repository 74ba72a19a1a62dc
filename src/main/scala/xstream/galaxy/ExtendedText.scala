/*
 * Carries out many line-oriented text operations, selected by the operation string, inside one
 * run. Streaming operations write each line as it arrives. Sorting, uniqueness and reversal
 * collect lines in a bounded buffer and write them only after input ends, and footers and repeated
 * text are also written then. Local variables in run carry state across lines: the line index, the
 * number_lines counter, the current unique_consecutive group, and the column order and width fixed
 * by a header row.
 */
package xstream.galaxy

import java.io.*
import java.util.Locale
import java.util.regex.Pattern
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters.*
import com.fasterxml.jackson.databind.JsonNode

abstract class ExtendedText(op: String) extends ExtendedOperator(op):
  override protected def run(input: InputStream, emit: String => Unit, p: JsonNode): Unit =
    // index is 1-based once the first line is read, and number begins at the start parameter.
    var index = 0L; var number = n("start", p).toLong; val stored = ArrayBuffer.empty[String]; var chars = 0L; var previous: Option[String] = None; var count = 0L; var columns = Vector.empty[Int]; var width = 0
    def row(s: String) = emit(s + "\n")
    def fields(s: String) = s.split("\t", -1)
    // Each stored line is charged 32 extra characters of overhead against the 8 Mi budget,
    // alongside a cap of 100000 rows.
    def store(s: String): Unit = { chars += s.length + 32L; require(chars <= 8 * 1024 * 1024 && stored.size < 100000, "operation buffer exceeds 8 MiB characters or 100000 rows"); stored += s }
    if operation == "add_line" && t("position", p) == "header" then row(t("text", p))
    lines(input) { s =>
      active(); index += 1
      operation match
        case "add_line" => row(s)
        case "fixed_width_to_tabular" =>
          val sizes = param(p, "widths").elements.asScala.map(_.asInt).toVector
          val total = sizes.sum
          // With widths [3,2] the total is 5, so "abcd" passes only with pad_short, padding to
          // "abcd " and giving "abc" and "d"; "abcdef" is rejected.
          require(s.length <= total && (s.length == total || b("pad_short", p)), "fixed-width row has wrong length")
          val padded = s.padTo(total, ' ')
          var pos = 0
          row(sizes.map { len => val value = padded.substring(pos, pos + len).strip; pos += len; value }.mkString("\t"))
        case "reverse_lines" => store(s)
        case "sort_lines" | "unique_lines" =>
          // numeric keys are parsed here so malformed ones fail before buffering
          if index <= n("header", p) then row(s) else { if b("numeric", p) then BigDecimal(key(s, p)); store(s) }
        // The line is stripped before splitting and its fields sorted lexicographically, so
        // leading or trailing tabs drop empty fields.
        case "sort_fields" => row(s.strip.split("\t", -1).sorted.mkString("\t"))
        case "replace_text_in_line" | "find_and_replace" if !b("skip_header", p) || index != 1 => row(replace(s, p))
        case "find_and_replace" | "replace_text_in_line" => row(s)
        case "replace_text_in_column" if !b("skip_header", p) || index != 1 =>
          // column is 1-based, and only the chosen field is rewritten.
          val f = fields(s); val col = n("column", p) - 1; require(col < f.length, "selected column missing"); f(col) = replace(f(col), p); row(f.mkString("\t"))
        case "replace_text_in_column" => row(s)
        case "grep_lines" =>
          val found = if b("ignore_case", p) then s.toUpperCase(Locale.ROOT).contains(t("pattern", p).toUpperCase(Locale.ROOT)) else s.contains(t("pattern", p))
          // The inequality acts as exclusive-or, so invert selects the lines that do not match.
          if found != b("invert", p) then row(s)
        case "unique_consecutive" =>
          // The first line finds previous empty and flushes nothing; afterwards a differing line
          // flushes the run before it, keeping that run's first line with its count.
          if previous.exists(x => fold(x, p) == fold(s, p)) then count += 1
          else { flushGroup(previous, count, p, emit); previous = Some(s); count = 1 }
        case "number_lines" =>
          // Empty lines get width spaces with no tab and leave the counter unchanged.
          if s.isEmpty then row(" " * n("width", p)) else
            val v = number.toString
            val padding = " " * math.max(0, n("width", p) - v.length)
            // With width 6 and number 42 this gives "42    ", "000042" or "    42"; longer numbers
            // are never truncated.
            val label = t("style", p) match
              case "ln" => v + padding
              case "rz" => "0" * math.max(0, n("width", p) - v.length) + v
              case _ => padding + v
            row(label + "\t" + s)
            // addExact throws ArithmeticException when the counter overflows.
            number = Math.addExact(number, n("increment", p))
        case "add_input_name" =>
          val value = if index == 1 && t("header", p).nonEmpty then t("header", p) else t("label", p)
          row(if b("prepend", p) then value + "\t" + s else s + "\t" + value)
        case "recurring_lines" => ()
        case "unfold_column" =>
          val f = fields(s); val col = n("column", p) - 1; require(col < f.length, "selected column missing")
          val a = f(col).split(Pattern.quote(t("separator", p)), -1)
          require(a.length <= 10000 && a.length.toLong * (s.length + 1) <= 16 * 1024 * 1024, "unfold expansion exceeds budget")
          a.foreach { x => active(); f(col) = x; row(f.mkString("\t")) }
        case "remove_columns_by_header" | "sort_columns_by_header" | "arrange_columns" =>
          val f = fields(s)
          // The first row fixes the column order and the width that every later row must match.
          if index == 1 then
            require(f.distinct.length == f.length, "header values must be unique")
            width = f.length
            if operation == "sort_columns_by_header" then
              val fixed = n("key_column", p) - 1; require(fixed < f.length, "key column missing")
              // key_column 0 makes fixed -1, so every column is sorted by header name; otherwise
              // the key column stays first.
              columns = (if fixed >= 0 then Vector(fixed) else Vector.empty) ++ f.indices.filter(_ != fixed).sortBy(i => f(i))
            else
              val requested = param(p, "names").elements.asScala.map(_.asText).toVector
              // Only remove_columns_by_header strips prefix characters, and only from the first
              // header, so "#chrom" with "#" matches "chrom".
              val names = f.zipWithIndex.map { case (v, i) => if i == 0 && operation == "remove_columns_by_header" then v.dropWhile(c => t("strip_prefix", p).contains(c)) else v }
              require(requested.forall(names.contains), "unknown requested header")
              if operation == "arrange_columns" then
                val chosen = requested.map(x => names.indexOf(x))
                columns = chosen ++ (if b("discard", p) then Vector.empty else f.indices.filterNot(chosen.contains))
              else columns = f.indices.filter(i => requested.contains(names(i)) == b("keep", p)).toVector
          require(f.length == width, "ragged table row")
          row(columns.map(i => f(i)).mkString("\t"))
    }
    operation match
      case "sort_lines" =>
        // sortWith is stable and reverse only flips the test, so lines with equal keys keep their
        // input order either way.
        val sorted = stored.sortWith((a, c) => if b("reverse", p) then compare(a, c, p) > 0 else compare(a, c, p) < 0)
        sorted.foreach(row)
      case "unique_lines" =>
        var last: Option[String] = None
        stored.sortWith((a, c) => compare(a, c, p) < 0).foreach { s =>
          // Lines are compared by key, so among lines with equal keys only the first in sorted
          // order is written.
          if last.forall(x => compare(x, s, p) != 0) then { row(s); last = Some(s) }
        }
      // The last run is flushed here, since no following line arrives to flush it.
      case "unique_consecutive" => flushGroup(previous, count, p, emit)
      case "add_line" if t("position", p) == "footer" => row(t("text", p))
      case "reverse_lines" => stored.reverseIterator.foreach(row)
      // The input is read but ignored, and the text is written times times after it ends.
      case "recurring_lines" => (0 until n("times", p)).foreach { _ => active(); row(t("text", p)) }
      case _ =>

  private def t(k: String, p: JsonNode) = param(p, k).asText
  private def n(k: String, p: JsonNode) = param(p, k).asInt
  private def b(k: String, p: JsonNode) = param(p, k).asBoolean
  private def fold(s: String, p: JsonNode) = if b("ignore_case", p) then s.toUpperCase(Locale.ROOT) else s
  private def key(s: String, p: JsonNode) =
    val col = n("column", p)
    // Column 0 keys on the whole line; otherwise the key is the 1-based field.
    fold(if col == 0 then s else { val f = s.split("\t", -1); require(col <= f.length, "selected column missing"); f(col - 1) }, p)
  /**
   * Numeric mode compares as BigDecimal, so "9" sorts before "10"; otherwise String.compareTo
   * orders by UTF-16 code units.
   */
  private def compare(a: String, c: String, p: JsonNode) = { active(); val x = key(a,p); val y = key(c,p); if b("numeric", p) then BigDecimal(x).compare(BigDecimal(y)) else x.compareTo(y) }
  private def emitGroup(s: String, count: Long, p: JsonNode, emit: String => Unit) =
    // all writes every run, repeated only runs longer than one, and single only runs of exactly
    // one, with an optional count prefix.
    val mode = t("mode", p); if mode == "all" || (mode == "repeated" && count > 1) || (mode == "single" && count == 1) then emit((if b("count", p) then count.toString + "\t" else "") + s + "\n")
  private def flushGroup(previous: Option[String], count: Long, p: JsonNode, emit: String => Unit) = previous.foreach(emitGroup(_, count, p, emit))

  private def replace(s: String, p: JsonNode) =
    val needle = t("find", p); val replacement = t("replacement", p); val out = java.lang.StringBuilder(); var pos = 0; var replacements = 0
    def locate(from: Int) = if !b("ignore_case", p) then s.indexOf(needle, from) else
      var j = from
      // The case-insensitive search tries each start with regionMatches and polls cancellation
      // every 4096 positions.
      while j <= s.length - needle.length && !s.regionMatches(true, j, needle, 0, needle.length) do
        if (j & 0xfff) == 0 then active(); j += 1
      if j <= s.length - needle.length then j else -1
    var at = locate(pos)
    while at >= 0 do
      active()
      out.append(s, pos, at)
      require(out.length.toLong + replacement.length <= 16 * 1024 * 1024, "replacement expansion exceeds output budget")
      out.append(replacement)
      // Matches never overlap, because the search resumes after the needle: "aaa" with find "aa"
      // and replacement "b" gives "ba".
      pos = at + needle.length; replacements += 1
      at = if b("first_only", p) then -1 else locate(pos)
    // The unmatched tail is appended after a final check that the result stays within 16 Mi
    // characters.
    require(out.length.toLong + s.length - pos <= 16 * 1024 * 1024, "replacement output exceeds budget"); out.append(s, pos, s.length); out.toString
