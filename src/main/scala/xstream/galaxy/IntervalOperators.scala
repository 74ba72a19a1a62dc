/*
 * Runs one of a family of interval and tab-separated table operators, with the behaviour chosen by
 * the operation string given to the constructor. validate checks the column and chromosome
 * parameters before any input is read. run reads the input line by line, skipping blank, '#',
 * track and browser lines. Spacing, cluster, merge and group_table need sorted or contiguous
 * input; they keep running state in local variables and write the last merge or group only after
 * the input ends. Sort, complement and genome coverage keep every interval in saved, within a size
 * budget, and write all their output once the input is exhausted.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import java.io.InputStream
import scala.collection.mutable
import scala.jdk.CollectionConverters._

abstract class IntervalOperators(op: String) extends ExtendedOperator(op) {
  /**
   * The three column operators produce tables, coverage produces bedGraph and all other operations
   * produce BED.
   */
  override protected def format =
    if (operation == "group_table" || operation == "expand_columns" || operation == "interval_overlap")
      "tsv"
    else if (operation == "bed_genome_coverage") "bedgraph"
    else "bed"

  override protected def validate(p: JsonNode): Unit = {
    super.validate(p)
    // Columns are 1-based. interval_overlap takes exactly four: start and end of the first
    // interval, then start and end of the second. expand_columns needs its columns unique and
    // sorted, so they must be strictly increasing.
    if (Set("expand_columns", "interval_overlap").contains(operation)) {
      val a = param(p, "columns").elements.asScala.map(_.asInt).toVector
      require(a.nonEmpty && a.distinct == a, "columns must be nonempty and unique")
      if (operation == "interval_overlap") require(a.size == 4, "four coordinate columns required")
      else require(a == a.sorted, "expanded columns must be increasing")
    }
    // Parsing the chromosome list here makes a bad entry fail at validation; the parsed result is
    // thrown away.
    if (spec.path("parameters").path("properties").has("chromosomes")) chromosomeLengths(p)
  }

  // Entries are name=length; the last '=' introduces the length and names must not contain whitespace.
  private def chromosomeLengths(p: JsonNode) = {
    val a = param(p, "chromosomes").elements.asScala.map { v =>
      val s = v.asText
      val i = s.lastIndexOf('=')
      // i > 0 rejects an empty name, and toLong throws on a length that is not a number. For
      // example, "chrA=1000" gives ("chrA", 1000).
      require(i > 0, "chromosome length must be name=length")
      val name = s.take(i)
      require(!name.exists(_.isWhitespace), "invalid chromosome name")
      val length = s.drop(i + 1).toLong
      require(length > 0 && length <= Int.MaxValue, "invalid chromosome length")
      name -> length
    }.toVector
    // Names must be distinct. The vector keeps the configured order, which complement and coverage
    // use as their output order.
    require(a.nonEmpty && a.map(_._1).distinct.size == a.size, "chromosomes must be nonempty and unique")
    a
  }

  override protected def run(input: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    // The raw fields are kept so that output can repeat the original columns; copyRange rewrites
    // only columns 2 and 3.
    case class Bed(f: Array[String]) {
      val chrom = f(0)
      val start = f(1).toLong
      val end = f(2).toLong
      def copyRange(a: Long, z: Long) = { val x = f.clone; x(1) = a.toString; x(2) = z.toString; x.mkString("\t") }
    }

    val lengths =
      if (spec.path("parameters").path("properties").has("chromosomes")) chromosomeLengths(p)
      else Vector.empty
    val genome = lengths.toMap
    // saved holds the intervals for sort, complement and coverage; chars is the running character
    // charge against their budget.
    val saved = collection.mutable.ArrayBuffer.empty[Bed]
    var chars = 0L
    // previous and seen enforce the sort order for the streaming BED operators, and previous is
    // also the neighbour used by bed_spacing.
    var previous = Option.empty[Bed]
    val seen = mutable.HashSet.empty[String]
    // cluster counts clusters over the whole input. mergeStart, mergeEnd and mergeChrom describe
    // the open cluster, and an empty mergeChrom means none is open yet.
    var cluster = 0L
    var mergeStart, mergeEnd = 0L
    var mergeChrom = ""
    // Holds group_table state for the current run of equal keys; values keeps the raw text for
    // collapse and distinct, charged in groupChars.
    var group = Option.empty[String]
    var sum, min, max = BigDecimal(0)
    var count = 0L
    val values = collection.mutable.ArrayBuffer.empty[String]
    var groupChars = 0L
    def row(s: String) = emit(s + "\n")
    def intParam(k: String): Long = param(p, k).asInt
    def boolParam(k: String) = param(p, k).asBoolean
    def textParam(k: String) = param(p, k).asText
    // Prints a decimal without trailing zeros or an exponent: 2.50 becomes 2.5 and 1E+2 becomes
    // 100.
    def decimal(v: BigDecimal) = v.bigDecimal.stripTrailingZeros.toPlainString
    def flushMerge() = if (mergeChrom.nonEmpty) row(s"$mergeChrom\t$mergeStart\t$mergeEnd")
    // Writes nothing before the first group. mean divides by count, which is at least 1 once a
    // group exists.
    def flushGroup() = group.foreach { g =>
      val value = textParam("operation") match {
        case "sum" => decimal(sum)
        case "mean" => decimal(sum / BigDecimal(count))
        case "min" => decimal(min)
        case "max" => decimal(max)
        case "count" => count.toString
        case "distinct" => values.distinct.sorted.mkString(",")
        case "collapse" => values.mkString(",")
      }
      row(s"$g\t$value")
    }
    def save(v: Bed, line: String) = {
      // Each saved row costs its length plus 64, so the 8 MiB and 100000 row limits together bound
      // the buffered operations.
      chars += line.length + 64
      require(chars <= 8L * 1024 * 1024 && saved.size < 100000, "interval buffer exceeds 8 MiB characters or 100000 rows")
      saved += v
    }
    // Starts must not decrease within a chromosome. Switching to a chromosome already seen fails,
    // so each chromosome forms one block, and the blocks may come in any order.
    def checkOrder(v: Bed) = {
      previous.foreach { a =>
        if (a.chrom == v.chrom) require(a.start <= v.start, "BED must be sorted by start")
        else require(!seen(v.chrom), "chromosome blocks must be contiguous")
      }
      seen += v.chrom
    }
    // Writes one bedGraph run; zero-depth runs only when include_zero is set.
    def writeRun(chrom: String, s: Long, e: Long, d: Long) =
      if (e > s && (d > 0 || boolParam("include_zero"))) row(s"$chrom\t$s\t$e\t$d")

    lines(input) { line =>
      if (line.nonEmpty && !line.startsWith("#") && !line.startsWith("track ") && !line.startsWith("browser ")) {
        active()
        // The -1 limit keeps trailing empty fields, so output rows keep their column count.
        val f = line.split("\t", -1)
        if (operation == "interval_overlap") {
          val c = param(p, "columns").elements.asScala.map(_.asInt - 1).toVector
          require(c.forall(_ < f.length), "coordinate column missing")
          val i = c.map(f(_).toLong)
          require(i(0) >= 0 && i(2) >= 0 && i(1) >= i(0) && i(3) >= i(2) && i.forall(_ <= Int.MaxValue), "invalid coordinates")
          // Appends min(ends) minus max(starts). 10-20 against 15-30 gives 5; against 25-30 it
          // gives -5, the size of the gap.
          row(line + "\t" + (math.min(i(1), i(3)) - math.max(i(0), i(2))))
        } else if (operation == "group_table") {
          require(intParam("group_column") <= f.length && intParam("value_column") <= f.length, "group or value column missing")
          val key = f(intParam("group_column").toInt - 1)
          val value = f(intParam("value_column").toInt - 1)
          // Groups are runs of consecutive equal keys, so keys a, a, b, a give three output rows:
          // a, b, a.
          if (!group.contains(key)) {
            flushGroup()
            group = Some(key)
            sum = BigDecimal(0); count = 0; values.clear(); groupChars = 0
          }
          if (Set("sum", "mean", "min", "max").contains(textParam("operation"))) {
            // The length and scale limits bound the size of the numbers that are summed and
            // compared.
            require(value.length <= 128, "numeric value too long")
            val x = BigDecimal(value)
            require(x.scale.abs <= 1000, "numeric exponent exceeds budget")
            sum += x
            // count is 0 for the first value of a group, so min and max restart there even though
            // the reset line above leaves them alone.
            if (count == 0 || x < min) min = x
            if (count == 0 || x > max) max = x
          }
          if (Set("collapse", "distinct").contains(textParam("operation"))) {
            groupChars += value.length + 32
            require(groupChars <= 8L * 1024 * 1024 && values.size < 100000, "group buffer exceeded")
            values += value
          }
          // addExact throws on overflow instead of wrapping.
          count = Math.addExact(count, 1L)
        }
        else if (operation == "expand_columns") {
          val cols = param(p, "columns").elements.asScala.map(_.asInt - 1).toVector
          require(cols.forall(_ < f.length), "selected column missing")
          // Row j takes the jth comma item from every selected column, so fields x | 1,2 | a,b
          // give the rows x 1 a and x 2 b.
          val expanded = cols.map(i => f(i).split(",", -1))
          val n = expanded.head.length
          // The lists must have equal lengths, and both n and n times the line size cap how much
          // output one line can produce.
          require(expanded.forall(_.length == n) && n <= 10000 && n.toLong * (line.length + 1) <= 16L * 1024 * 1024, "unequal lists or excessive expansion")
          for (j <- 0 until n) { active(); val x = f.clone(); cols.zipWithIndex.foreach { case (c, k) => x(c) = expanded(k)(j) }; row(x.mkString("\t")) }
        }
        else {
          require(f.length >= 3 && f(0).nonEmpty, "BED3 required")
          val v = Bed(f)
          // Intervals are half-open and nonempty; with configured lengths, the end may equal the
          // chromosome length.
          require(v.start >= 0 && v.end > v.start && v.end <= Int.MaxValue, "positive half-open BED interval required")
          if (genome.nonEmpty) require(genome.contains(v.chrom) && v.end <= genome(v.chrom), "interval outside configured genome")
          operation match {
            case "bed_complement" | "bed_genome_coverage" | "bed_sort" => save(v, line)
            case "bed_spacing" =>
              checkOrder(v)
              // Gives the distance to the immediately previous interval on the same chromosome:
              // 10-20 then 25-30 gives 5, 10-20 then 18-30 gives -1 for the overlap, and the first
              // interval on a chromosome gets '.'.
              row(line + "\t" + previous.filter(_.chrom == v.chrom).map(a => if (v.start < a.end) "-1" else (v.start - a.end).toString).getOrElse("."))
              previous = Some(v)
            case "bed_cluster" | "bed_merge" =>
              checkOrder(v)
              // An interval joins the open cluster when it starts within distance of the cluster's
              // end. With distance 0, 10-20 then 20-30 merge to 10-30, and 31-40 opens a new
              // cluster.
              val continue = mergeChrom == v.chrom && v.start <= mergeEnd + intParam("distance")
              if (!continue) { if (operation == "bed_merge") flushMerge(); mergeStart = v.start; mergeEnd = v.end; mergeChrom = v.chrom; cluster += 1 }
              else mergeEnd = math.max(mergeEnd, v.end)
              if (operation == "bed_cluster") row(line + "\t" + cluster)
              previous = Some(v)
            case "bed_slop" | "bed_flank" =>
              val stranded = boolParam("stranded")
              if (stranded) require(f.length >= 6 && Set("+", "-").contains(f(5)), "stranded operations require BED6 +/-")
              // On the minus strand left and right swap, so the extension follows the strand.
              val minus = stranded && f(5) == "-"
              val left = if (minus) intParam("right") else intParam("left")
              val right = if (minus) intParam("left") else intParam("right")
              // Widens the interval, clamped to 0 and to the chromosome length in genome.
              if (operation == "bed_slop") row(v.copyRange(math.max(0, v.start - left), math.min(genome(v.chrom), v.end + right)))
              else {
                // Flanks lie just outside the interval and are skipped when empty: 100-200 with
                // left and right of 50 on a chromosome of length 220 gives 50-100 and 200-220.
                if (left > 0 && v.start > 0) row(v.copyRange(math.max(0, v.start - left), v.start))
                if (right > 0 && v.end < genome(v.chrom)) row(v.copyRange(v.end, math.min(genome(v.chrom), v.end + right)))
              }
            case _ => throw new IllegalArgumentException("unsupported interval operator")
          }
        }
      }
    }
    // The final open merge and the final group are written only here, after the last line.
    if (operation == "bed_merge") flushMerge()
    if (operation == "group_table") flushGroup()
    // Chromosomes sort as strings, so chr10 comes before chr2. sortBy is stable, so equal starts
    // keep their input order.
    if (operation == "bed_sort") saved.sortBy(v => (v.chrom, v.start)).foreach { v => active(); row(v.f.mkString("\t")) }
    // Walks only the configured chromosomes, in configured order. The cursor keeps the furthest
    // end seen, which handles overlapping and nested intervals: length 100 with 10-20, 15-30 and
    // 50-60 gives 0-10, 30-50 and 60-100.
    if (operation == "bed_complement") lengths.foreach { case (chrom, len) =>
      var cursor = 0L
      saved.filter(_.chrom == chrom).sortBy(_.start).foreach { v =>
        active()
        if (v.start > cursor) row(s"$chrom\t$cursor\t${v.start}")
        cursor = math.max(cursor, v.end)
      }
      if (cursor < len) row(s"$chrom\t$cursor\t$len")
    }
    if (operation == "bed_genome_coverage") {
      // Depth changes: +1 at each interval start, -1 at each end.
      val events = mutable.Map.empty[String, mutable.Map[Long, Long]]
      saved.foreach { v =>
        active()
        val m = events.getOrElseUpdate(v.chrom, mutable.Map.empty)
        // A start and an end at the same position cancel out, so abutting intervals leave the
        // depth unchanged.
        m(v.start) = m.getOrElse(v.start, 0L) + 1
        m(v.end) = m.getOrElse(v.end, 0L) - 1
      }
      lengths.foreach { case (chrom, len) =>
        val m = events.getOrElse(chrom, mutable.Map.empty)
        // Adding 0 and the length makes the runs cover the whole chromosome.
        val changes = (m.keys.toVector ++ Vector(0L, len)).distinct.sorted
        var depth, start, runStart, runDepth = 0L
        // depth is the coverage from start to s, and a run closes only when it differs from
        // runDepth, so neighbours with equal depth merge. Length 100 with 10-20 and 20-30 gives
        // 0-10 at 0, 10-30 at 1 and 30-100 at 0, with the zero runs written only when include_zero
        // is set.
        changes.foreach { s =>
          active()
          if (s > start && depth != runDepth) { writeRun(chrom, runStart, start, runDepth); runStart = start; runDepth = depth }
          start = s
          depth += m.getOrElse(s, 0L)
        }
        // Closes the last run at the chromosome length.
        writeRun(chrom, runStart, len, runDepth)
      }
    }
  }
}
