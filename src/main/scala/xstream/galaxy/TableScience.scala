/*
 * Runs one of several table or FASTA analyses, chosen by the operation name, over input read line
 * by line, and writes tab-separated rows through the emit callback. Line-local operations (GFF to
 * bedgraph, cytobands, column reversal) emit each row as soon as it is read. The others collect
 * state while reading and emit their result after the last line. validate checks the parameters
 * first, and run reads them again, parsing categories through the same categoryConfig.
 */
package xstream.galaxy
import java.io.InputStream
import java.util.Locale
import com.fasterxml.jackson.databind.JsonNode
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._

abstract class TableScience(op: String) extends ExtendedOperator(op) {
  /**
   * The two bedgraph-producing operations report bedgraph and every other operation reports tsv.
   */
  override protected def format = if (Set("gff_to_bedgraph", "circos_gc_skew")(operation)) "bedgraph" else "tsv"
  override protected def validate(p: JsonNode): Unit = {
    super.validate(p)
    if (operation == "correlation_matrix") {
      val c = param(p, "columns").elements.asScala.map(_.asInt).toVector
      // Comparing with distinct rejects a repeated column, so [2, 2] fails and [2, 3] passes.
      require(c.size >= 2 && c.distinct == c, "at least two unique columns required")
    }
    if (operation == "category_totals") categoryConfig(p)
  }
  /**
   * Turns each "name=member,member" entry into a pair, so "A=x,y" becomes (A, [x, y]); at > 0
   * rejects an empty name.
   */
  private def categoryConfig(p: JsonNode) = {
    val c = param(p, "categories").elements.asScala.map { v =>
      val at = v.asText.indexOf('='); require(at > 0, "category must be name=member,member")
      // Splitting with limit -1 keeps trailing empty members, so "A=x," fails the nonEmpty check
      // instead of silently dropping one.
      val name = v.asText.take(at); val members = v.asText.drop(at + 1).split(",", -1).toVector
      require(members.forall(m => m.nonEmpty && !m.exists(_.isWhitespace)) && !name.exists(_.isWhitespace), "invalid category or member")
      name -> members
    }.toVector
    // Names must be unique and each member must belong to exactly one category, which keeps the
    // membership map below unambiguous.
    val all = c.flatMap(_._2); require(c.nonEmpty && c.map(_._1).distinct.size == c.size && all.distinct.size == all.size, "categories and member assignments must be unique")
    c
  }
  protected def run(input: InputStream, emit: String => Unit, p: JsonNode) = {
    def n(k: String, p: JsonNode) = param(p, k).asInt
    def t(k: String, p: JsonNode) = param(p, k).asText
    def row(s: String, emit: String => Unit) = emit(s + "\n")
    // Locale.ROOT fixes '.' as the decimal separator, and the zero test turns negative zero into
    // 0.0 so it prints without a sign.
    def fmt(x: Double) = { require(x.isFinite, "nonfinite analysis result"); String.format(Locale.ROOT, "%.6f", if (x == 0) 0.0 else x) }
    def numeric(s: String) = { require(s.length <= 128, "numeric field too long"); val v = s.toDouble; require(v.isFinite && math.abs(v) <= 1e100, "finite magnitude <=1e100 required"); v }
    // Bounds are checked before BigDecimal parses the string, so oversized exponents are rejected
    // first. A nonzero value that underflows to 0.0 is rejected too, as its scale would be huge.
    def decimal(s: String) = { val v = numeric(s); val d = BigDecimal(s); require(v != 0 || d.signum == 0, "magnitude underflows double range"); d }
    // average ranks, ties share the mean of their positions
    def ranks(v: Vector[Double]) = { val order = v.indices.sortBy(v); val result = Array.fill(v.size)(0.0); var i = 0
      while (i < order.size) { active(); var j = i + 1; while (j < order.size && v(order(j)) == v(order(i))) j += 1
        // Positions i..j-1 hold equal values, and their mean 1-based rank is (i + j - 1) / 2 + 1;
        // for [3, 1, 3] this gives [2.5, 1, 2.5].
        val rank = (i + j - 1) / 2.0 + 1; (i until j).foreach(k => result(order(k)) = rank); i = j }; result.toVector }
    // Shared by the line callback and the final output: buffered rows, a running size charge, the
    // width set by the first row, and the current FASTA title and sequence.
    val rows = ArrayBuffer.empty[Vector[String]]; var chars = 0L; var width = -1; var title: Option[String] = None; val sequence = new java.lang.StringBuilder
    val categories = if (operation == "category_totals") categoryConfig(p) else Vector.empty[(String, Vector[String])]
    // Maps each member name to the index of its category.
    val membership = categories.zipWithIndex.flatMap { case ((_, members), i) => members.map(_ -> i) }.toMap
    var criteria = Vector.empty[String]; var totals = Array.empty[Array[BigDecimal]]
    // Charges each row its text length plus 64 and caps the buffer at 8 MiB of charge and 100000
    // rows.
    def store(f: Vector[String], s: String) = { chars += s.length + 64; require(chars <= 8 * 1024 * 1024L && rows.size < 100000, "table buffer exceeded"); rows += f }
    // emits the GC skew of each window of the current FASTA record
    def fasta(): Unit = title.foreach { h =>
      val seq = sequence.toString.toUpperCase(Locale.ROOT); require(seq.forall(Genetics.iupac.contains), "invalid nucleotide")
      // Windows are consecutive and non-overlapping, and the last one may be shorter; "GGGC" gives
      // (3 - 1) / 4 = 0.5, and a window without G or C gives 0.
      seq.grouped(n("window", p)).zipWithIndex.foreach { case (window, i) => active(); val g = window.count(_ == 'G'); val c = window.count(_ == 'C')
        val skew = if (g + c == 0) 0.0 else (g - c).toDouble / (g + c).toDouble
        // Starts are 0-based and ends are clamped to the sequence length, so 25 bases in windows
        // of 10 give 0-10, 10-20 and 20-25.
        row(s"${h.takeWhile(!_.isWhitespace)}\t${i.toLong * n("window", p)}\t${math.min(seq.length, (i + 1L) * n("window", p))}\t${fmt(skew)}", emit) }
    }
    lines(input) { s =>
      active()
      if (operation == "circos_gc_skew") {
        // A new title first flushes the previous record before replacing it; the last record is
        // flushed after the input ends.
        if (s.startsWith(">")) { fasta(); require(s.drop(1).trim.nonEmpty, "missing FASTA title"); title = Some(s.drop(1).trim); sequence.setLength(0) }
        else if (s.nonEmpty) { require(title.nonEmpty, "sequence before FASTA title"); val value = s.filterNot(_.isWhitespace); require(sequence.length.toLong + value.length <= 8 * 1024 * 1024L, "sequence exceeds 8 MiB characters"); sequence.append(value) }
      } else if (s.nonEmpty && !s.startsWith("#")) { val f = s.split("\t", -1).toVector
        operation match {
          // GFF coordinates are 1-based and inclusive, so 100..200 becomes the bedgraph interval
          // 99 200 with value 0.
          case "gff_to_bedgraph" => require(f.size == 9, "nine-column GFF required"); val a = f(3).toLong; val z = f(4).toLong
            require(a >= 1 && z >= a && z <= Int.MaxValue && f(0).nonEmpty, "invalid GFF coordinates"); row(f(0) + "\t" + (a - 1) + "\t" + z + "\t0", emit)
          // The first data line of category_totals names the criteria and sizes a
          // categories-by-criteria grid of zeros.
          case "category_totals" if criteria.isEmpty => require(f.size <= 128 && f.distinct == f && f.forall(_.nonEmpty), "unique nonempty criterion names required"); criteria = f
            totals = Array.fill(categories.size, criteria.size)(BigDecimal(0))
          case "category_totals" => require(f.size == criteria.size + 1 && membership.contains(f(0)), "unknown member or wrong criterion width")
            // Every value is parsed and checked, but only positive ones are added, so zero and
            // negative amounts leave the totals unchanged.
            val group = membership(f(0)); f.drop(1).zipWithIndex.foreach { case (x, i) => val v = decimal(x)
              if (v > BigDecimal(0)) totals(group)(i) += v }
          case "circos_cytobands" => require(f.size >= 9, "BED9 required"); val a = f(1).toLong; val z = f(2).toLong
            require(a >= 0 && z > a && z <= Int.MaxValue, "invalid BED interval"); require(Vector(f(0), f(3)).forall(x => x.nonEmpty && !x.exists(_.isWhitespace)), "invalid band name")
            // Accepts a color such as "255,0,0" and re-emits each part as a plain integer.
            val rgb = f(8).split(",", -1); require(rgb.length == 3 && rgb.forall(x => x.matches("[0-9]{1,3}") && x.toInt <= 255), "RGB requires three 0..255 integers")
            row(s"band ${f(0)} ${f(3)} ${f(3)} $a $z ${rgb.map(_.toInt).mkString(",")}", emit)
          // Column parameters are 1-based and converted to 0-based indexes here; a row is stored
          // only after all its selected values parse.
          case "correlation_matrix" => val c = param(p, "columns").elements.asScala.map(_.asInt - 1).toVector; require(c.forall(_ < f.size), "correlation column missing")
            val values = c.map(f); values.foreach(numeric); store(values, s)
          case "numeric_summary" => require(n("column", p) <= f.size, "numeric column missing"); numeric(f(n("column", p) - 1)); store(Vector(f(n("column", p) - 1)), s)
          case "reverse_columns" => row(f.reverse.mkString("\t"), emit)
          // The first data line fixes the width, and any row of a different width is rejected.
          case "annovar_replace_na" | "transpose_table" => if (width < 0) width = f.size; require(f.size == width, "rectangular table required")
            if (operation == "transpose_table") require(width <= 10000, "transpose width exceeds 10000"); store(f, s)
          case _ => throw new IllegalArgumentException("unsupported table analysis")
        }
      }
    }; if (operation == "circos_gc_skew") fasta()
    // Output row i holds column i of every buffered row.
    if (operation == "transpose_table" && width > 0) (0 until width).foreach { i => active(); row(rows.map(_(i)).mkString("\t"), emit) }
    // a column counts as numerical when it is a known frequency column or most of its non-NA values parse as numbers
    if (operation == "annovar_replace_na" && rows.nonEmpty) { val known = Set("1000g2012apr_all", "esp6500si_all")
      // A column is numerical when its numeric entries are at least as many as its other non-NA
      // entries, for example 3 numbers against 2 words; the first row also serves as the column
      // name.
      val numerical = (0 until width).map { i => val nonmissing = rows.map(_(i)).filter(_ != "NA"); val numbers = nonmissing.count(x => try { x.toDouble; true } catch { case _: NumberFormatException => false })
        known(rows.head(i)) || numbers >= nonmissing.size - numbers }
      rows.foreach { f => active(); row(f.zipWithIndex.map { case (v, i) => if (v == "NA" && numerical(i)) "-1" else v }.mkString("\t"), emit) } }
    // For 1, 2, 3, 4 the mean and median are 2.5, the squared deviations sum to 5 and the
    // population sd is sqrt(1.25); a single value gives NA for sample_sd.
    if (operation == "numeric_summary") { require(rows.nonEmpty, "numeric summary requires data"); val v = rows.map(x => numeric(x.head)).sorted; val mean = v.sum / v.size
      val variance = v.map(x => (x - mean) * (x - mean)).sum; val median = if (v.size % 2 == 1) v(v.size / 2) else (v(v.size / 2 - 1) + v(v.size / 2)) / 2
      row("count\tsum\tmin\tmax\tmean\tmedian\tpopulation_sd\tsample_sd", emit)
      row((Vector(v.size.toString) ++ Vector(v.sum, v.head, v.last, mean, median, math.sqrt(variance / v.size)).map(fmt) ++ Vector(if (v.size < 2) "NA" else fmt(math.sqrt(variance / (v.size - 1))))).mkString("\t"), emit) }
    if (operation == "correlation_matrix") { require(rows.size >= 2, "correlation requires at least two rows"); val size = rows.head.size
      // Spearman replaces each column with its average ranks and then applies the same Pearson
      // formula.
      val columns = (0 until size).map { i => val c = rows.map(x => numeric(x(i))).toVector; if (t("method", p) == "spearman") ranks(c) else c }
      val centered = columns.map { c => val mean = c.sum / c.size; c.map(_ - mean) }; val norms = centered.map(c => math.sqrt(c.map(x => x * x).sum))
      require(norms.forall(x => x > 0 && x.isFinite), "constant columns have undefined correlation")
      (0 until size).foreach { i => active(); row((0 until size).map { j => val dot = centered(i).zip(centered(j)).map { case (a, b) => a * b }.sum
        // Clamping to [-1, 1] absorbs rounding that pushes a coefficient slightly past the range.
        fmt((dot / norms(i) / norms(j)).max(-1).min(1)) }.mkString("\t"), emit) } }
    if (operation == "category_totals" && criteria.nonEmpty) { row((Vector("category") ++ criteria).mkString("\t"), emit)
      // stripTrailingZeros and toPlainString print 2.50 as 2.5 and 1E+2 as 100, and nothing is
      // emitted if no criterion header was read.
      categories.indices.foreach { i => active(); row((Vector(categories(i)._1) ++ totals(i).map(x => x.bigDecimal.stripTrailingZeros.toPlainString)).mkString("\t"), emit) } }
  }
}
