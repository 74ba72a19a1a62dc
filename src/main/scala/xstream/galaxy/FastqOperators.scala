/*
 * Runs one FASTQ operation, chosen by the operation string, over a text stream. Input lines become
 * reads: four-line FASTQ records, or tab-separated columns for tabular_to_fastq. Each read is
 * validated and handed to accept. Most operations emit output per read. Mate joining holds one
 * pending read. Deinterlacing and quality statistics fill the shared mutable state declared in run
 * and emit only after all input has been read.
 */
package xstream.galaxy

import Genetics.iupac
import com.fasterxml.jackson.databind.JsonNode
import java.io.InputStream
import java.lang.Math.addExact
import java.util.Locale.ROOT
import scala.collection.mutable.{ArrayBuffer, HashSet}

/** Galaxy FASTQ file operators */
abstract class FastqOperators(op: String) extends ExtendedOperator(op) {
  // Tabular output for conversion and statistics, FASTQ otherwise
  override protected def format = if (Set("fastq_to_tabular", "fastq_quality_stats")(operation))
    "tsv" else "fastq"
  /** @inheritdoc */
  override protected def validate(p: JsonNode): Unit = {
    // A maximum of zero means no upper bound, so the ordering check only applies when a maximum is
    // set.
    super.validate(p)
    if (operation == "fastq_filter_quality") {
      val max = param(p, "maximum_length").asInt
      require(max == 0 || max >= param(p, "minimum_length").asInt, "maximum length below minimum")
      val q = param(p, "maximum_quality").asInt
      require(q == 0 || q >= param(p, "minimum_quality").asInt, "maximum quality below minimum")
    }
  }
  /** @inheritdoc */
  protected def run(input: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    def n(k: String) = param(p, k).asInt
    def t(k: String) = param(p, k).asText
    def row(s: String) = emit(s + "\n")
    /*
     * Read FASTQ record represented with the original text.
     */
    case class Read(title: String, seq: String, qual: String) {
      /** Writes the read as a four-line FASTQ record */
      def write(): Unit = {
        row("@" + title)
        row(seq)
        row("+")
        row(qual)
      }
      /** The FASTQ record identifier up to the first whitespace */
      def id = title takeWhile (!_.isWhitespace)
    }
    /** Checks that the read is valid in encoding and lacks an @ at the start of ID. */
    def valid(r: Read, encoding: String = "sanger"): Unit = {
      // The parser has already stripped the leading @, so a second @ here is rejected.
      require(r.title.nonEmpty && r.title.head != '@', "FASTQ identifier required without @ prefix")
      require(r.seq.nonEmpty && r.seq.length == r.qual.length,
        "sequence and quality lengths must match and be positive")
      require(r.seq.forall(c => iupac.contains(c.toUpper)), "invalid nucleotide")
      // Lowest allowed quality character per encoding. The highest is always '~'.
      val low = encoding match {
        case "solexa" => 59
        case "illumina" => 64
        case _ => 33 // sanger
      }
      require(r.qual forall (c => c >= low && c <= '~'), "quality outside encoding range")
    }
    // Fixed six decimal number independent of the default locale
    def fmt(x: Double) = String.format(ROOT, "%.6f", x)
    // Holds the first read of a mate pair until its partner arrives. The input must end with this
    // empty.
    var buffer: Option[Read] = None // join saved mate
    val stored = ArrayBuffer.empty[Read] // deinterlaced mate storage
    val ids = HashSet.empty[String] // unique deinterlaced mate IDs
    // Estimated memory of stored reads, checked against a fixed cap in deinterlacing.
    var storedChars = 0L // approximate number of characters stored
    // One row per read position. Rows are added as longer reads appear.
    val quality = ArrayBuffer.empty[Array[Long]] // per-position quality histograms
    val bases = ArrayBuffer.empty[Array[Long]] // per-position base counts
    var block = Vector.empty[String]
    // Splits a /1 or /2 mate ID into its base ID and mate number.
    def pair(r: Read) = {
      val id = r.id
      require(id.endsWith("/1") || id.endsWith("/2"), "slash /1 or /2 mate ID required")
      // For example, "r7/2" yields ("r7", 2).
      id.dropRight(2) -> (id.last - '0')
    }
    // Validate a read and apply the operation to it.
    def accept(r: Read): Unit = {
      active()
      // Only grooming checks against the declared input encoding. Every other operation assumes
      // sanger.
      valid(r, if (operation == "fastq_groom") t("input_encoding") else "sanger")
      operation match {
        case "fastq_join_mates" =>
          pair(r) // validate the mate suffix early
          buffer match {
            case None => buffer = Some(r) // first adjacent read
            case Some(a) => // validate base ID and join
              val x = pair(a)
              val y = pair(r)
              require(x._1 == y._1 && x._2 != y._2, "adjacent records must be mates")
              // Mate 1 always comes first, so if "x/2" is buffered and "x/1" arrives, the output
              // keeps the "x/1" title and the /1 sequence followed by the /2 sequence.
              val (first, second) = if (x._2 == 1) (a, r) else (r, a)
              first.copy(seq = first.seq + second.seq, qual = first.qual + second.qual).write()
              buffer = None
          }
        case "fastq_groom" =>
          val from = t("input_encoding")
          val to = t("output_encoding")
          val encoded = r.qual map { c =>
            // Convert quality character encoding to phred score
            val raw = c - (if (from == "sanger") 33 else 64)
            val phred = if (from == "solexa") 10 * math.log10(1 + math.pow(10.0, raw / 10.0)) else raw.toDouble
            // Convert phred score to target character encoding
            val converted = if (to == "solexa")
              (if (phred <= 0) -5.0 else 10 * math.log10(math.pow(10.0, phred / 10.0) - 1))
            else phred
            // Results are rounded and clamped before adding the offset: sanger 0..93, solexa
            // -5..62, illumina 0..62. Phred 3.01 to sanger gives 3 + 33, which is '$'.
            val minimum = if (to == "solexa") -5 else 0
            val maximum = if (to == "sanger") 93 else 62
            val offset = if (to == "sanger") 33 else 64
            (math.max(minimum, math.min(maximum, math.round(converted).toInt)) + offset).toChar
          }
          r.copy(qual = encoded).write()
        case "fastq_filter_quality" =>
          // deviant quality value count
          val bad = r.qual count (c => c - 33 < n("minimum_quality") ||
            n("maximum_quality") > 0 && c - 33 > n("maximum_quality"))
          // The read is kept only if its length is in range and it has no more deviants than
          // allowed.
          if (r.seq.length >= n("minimum_length") &&
            (n("maximum_length") == 0 || r.seq.length <= n("maximum_length")) &&
            bad <= n("deviants")) r.write()
        case "tabular_to_fastq" => r.write()
        case "fastq_deinterlace" =>
          pair(r) // validate the mate suffix early
          // check for buffer overflow and duplicates
          storedChars += r.title.length + r.seq.length + r.qual.length + 64
          require(storedChars <= (1 << 23) && stored.size < 100000 && ids.add(r.id),
            "mate buffer exceeded or duplicate read ID")
          stored += r
        case "fastq_quality_stats" =>
          require(r.seq.length <= 10000, "quality statistics limited to 10000 positions")
          // The 94 slots cover phred 0..93, which is every sanger character that valid accepts.
          while (quality.size < r.seq.length) {
            quality += Array.fill(94)(0L)
            bases += Array.fill(6)(0L) // ACGTN and other
          }
          for (i <- r.seq.indices) {
            // Calls active() once every 4096 positions.
            if ((i & 0xFFF) == 0) active()
            val q = r.qual(i) - 33
            // addExact throws ArithmeticException instead of wrapping on overflow.
            quality(i)(q) = addExact(quality(i)(q), 1L)
            val k = "ACGTN".indexOf(r.seq(i).toUpper)
            // Any character outside ACGTN, such as an IUPAC code like R, counts in the sixth slot.
            val j = if (k < 0) 5 else k
            bases(i)(j) = addExact(bases(i)(j), 1L)
          }
        case "fastq_mask_quality" =>
          // With comparison "lt" and threshold 20, quality '+' (phred 10) is masked. It becomes N
          // when the mask is "N", and the lowercase base otherwise.
          val seq = r.seq.zip(r.qual).map { case (c, q) =>
            val x = q - 33
            // Should the base be masked?
            val yes = t("comparison") match {
              case "gt" => x > n("threshold")
              case "ge" => x >= n("threshold")
              case "lt" => x < n("threshold")
              case "le" => x <= n("threshold")
              case "eq" => x == n("threshold")
              case "ne" => x != n("threshold")
            }
            if (yes) (if (t("mask") == "N") 'N' else c.toLower) else c
          }.mkString
          r.copy(seq = seq).write()
        case "fastq_to_tabular" =>
          // Tabs inside the title would shift the output columns, so they become spaces.
          val title = r.title.replace('\t', ' ')
          // The title is split into at most the configured number of fields, with the remainder in
          // the last one. Missing fields are padded with empty strings. With two columns, "r1
          // len=50 x" gives "r1" and "len=50 x".
          val fields = if (n("description_columns") == 1) Vector(title)
            else title.trim.split("\\s+", n("description_columns")).toVector.padTo(n("description_columns"), "")
          row((fields ++ Vector(r.seq, r.qual)).mkString("\t"))
        case _ => throw new IllegalArgumentException("unsupported FASTQ operation")
      }
    }
    // Parse input records and accept valid ones.
    lines(input) { line =>
      if (operation == "tabular_to_fastq") {
        // The limit of -1 keeps trailing empty fields, so an empty last column still counts.
        val f = line.split("\t", -1)
        val cols = Vector(n("identifier_column"), n("sequence_column"), n("quality_column"))
        // Column numbers are 1-based, hence the subtraction when indexing.
        require(cols.forall(_ <= f.length), "selected column missing")
        accept(Read(f(cols(0) - 1), f(cols(1) - 1), f(cols(2) - 1)))
      } else {
        block = block :+ line
        if (block.size == 4) {
          require(block(0).startsWith("@") && block(2).startsWith("+"), "four-line FASTQ required")
          // The plus line may be bare or repeat the title exactly.
          require(block(2) == "+" || block(2).drop(1) == block(0).drop(1), "FASTQ plus title mismatch")
          accept(Read(block(0).drop(1), block(1), block(3)))
          block = Vector.empty
        }
      }
    }
    // Leftover lines mean the input ended inside a record.
    require(block.isEmpty, "truncated FASTQ record")
    require(buffer.isEmpty, "unpaired final read")
    if (operation == "fastq_deinterlace") {
      // Reads are indexed by full ID so each read's partner can be found directly.
      val reads = stored.map(r => r.id -> r).toMap
      val visited = HashSet.empty[String]
      for (r <- stored) {
        active()
        if (!visited(r.id)) {
          val (base, mate) = pair(r)
          // 3 − mate turns /1 into /2 and back.
          val other = base + "/" + (3 - mate)
          // Marking both mates visited writes each pair once, in the order its first mate appeared
          // in the input.
          visited += r.id
          val selection = t("selection")
          reads get other match {
            case Some(m) =>
              visited += m.id
              // A selection ending in 1 picks the /1 mate, and any other picks /2. Only selections
              // starting with "paired" write it.
              val chosen = if (selection.endsWith("1")) (if (mate == 1) r else m) else (if (mate == 2) r else m)
              if (selection.startsWith("paired")) chosen.write()
            case None =>
              // A read without a partner is written only when the selection is single1 or single2
              // matching its mate number.
              if (selection == "single" + mate) r.write()
          }
        }
      }
    }
    if (operation == "fastq_quality_stats") {
      row("position\tcount\tmin\tmax\tmean\tQ1\tmedian\tQ3\tA\tC\tG\tT\tN\tother")
      for (i <- quality.indices) {
        active()
        val h = quality(i)
        val total = h.sum
        // The lowest and highest qualities seen at this position. Every row has at least one
        // count, so total is never zero.
        val min = h.indexWhere(_ > 0)
        val max = h.lastIndexWhere(_ > 0)
        val sum = h.indices.map(j => h(j).toDouble * j).sum
        // Quality value at the given rank of the histogram
        def at(rank: Long): Double = {
          var j = 0
          var c = 0L
          while (j < h.length && c + h(j) <= rank) {
            c += h(j)
            j += 1
          }
          j
        }
        // Interpolate percentiles between neighbouring ranks of the histogram.
        def percentile(f: Double) = {
          // In that example the median rank is (4−1)·0.5 = 1.5. This interpolates 20 + (30−20)·0.5
          // = 25.000000.
          val rank = (total - 1) * f
          val low = math.floor(rank).toLong
          val high = math.ceil(rank).toLong
          fmt(at(low) + (at(high) - at(low)) * (rank - low))
        }
        // Positions are reported 1-based, followed by the six base counts in header order.
        row((Vector((i + 1).toString, total.toString, min.toString, max.toString, fmt(sum / total),
          percentile(0.25), percentile(0.5), percentile(0.75)) ++ bases(i).map(_.toString)).mkString("\t"))
      }
    }
  }
}
