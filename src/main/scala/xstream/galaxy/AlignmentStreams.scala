/*
 * Reads a SAM stream line by line and checks the header and each alignment record. Depending on
 * the operation, it either writes records out as they arrive or collects counters, buffered
 * records or coverage blocks for a report written after the input ends. Header lines are held
 * until the first record arrives. At that point begin() turns the @SQ dictionary into lengths and
 * ranks and, for some operations, echoes the header. A match on the operation then sends each
 * record to its handler.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import java.io.InputStream
import java.util.Locale
import scala.jdk.CollectionConverters._
import scala.collection.mutable.{ArrayBuffer, LinkedHashMap}

/** SAM stream operations: FASTQ export, header replacement, sorting, collation, MD/NM tagging and flag, reference and coverage reports. Reference spans use CIGAR M/D/N/=/X. */
abstract class AlignmentStreams(op: String) extends ExtendedOperator(op) {
  /**
   * FASTQ export writes fastq, the operations that rewrite records write sam, and every report
   * falls back to tsv; begin() checks this value to decide whether to echo the header.
   */
  override protected def format = operation match {
    case "sam_to_fastq" => "fastq"
    case "sam_sort" | "sam_collate" | "sam_reheader" | "sam_calmd" => "sam"
    case _ => "tsv"
  }
  private def dictionary(header: Vector[String]) = {
    val d = header.filter(_.startsWith("@SQ\t")).map { s =>
      val f = s.split("\t").drop(1); val sn = f.filter(_.startsWith("SN:")); val ln = f.filter(_.startsWith("LN:"))
      require(sn.length == 1 && ln.length == 1 && sn(0).length > 3, "invalid @SQ")
      val l = ln(0).drop(3).toLong; require(l > 0 && l <= Int.MaxValue, "invalid reference length"); sn(0).drop(3) -> l
    }
    require(d.map(_._1).distinct.size == d.size, "duplicate reference"); d
  }
  /**
   * Checks the reheader and calmd parameters before any input is read, so a bad parameter fails
   * early.
   */
  override protected def validate(p: JsonNode): Unit = {
    super.validate(p); if (operation == "sam_reheader") {
      val h = param(p, "header_lines").elements.asScala.map(_.asText).toVector
      require(h.nonEmpty && h.forall(_.matches("@(HD|SQ|RG|PG|CO)\\t.*")), "invalid replacement header"); dictionary(h)
    }; if (operation == "sam_calmd") references(p)
  }
  /**
   * The split limit of -1 keeps trailing empty entries, so "chr1=ACGT," fails instead of losing
   * its last item. "chr1=acgt" becomes chr1 -> "ACGT".
   */
  private def references(p: JsonNode) = {
    val all = param(p, "reference").asText.split(",", -1).toVector.map { x =>
      val at = x.indexOf('=')
      require(at > 0 && at < x.length - 1, "reference must be name=DNA"); val dna = x.drop(at + 1).toUpperCase(Locale.ROOT)
      require(dna.forall(c => "ACGTN".contains(c)), "reference must be ACGTN"); x.take(at) -> dna
    }
    require(all.map(_._1).distinct.size == all.size, "duplicate reference"); all.toMap
  }
  protected def run(input: InputStream, emit: String => Unit, p: JsonNode): Unit = {
      // total first counts header bytes and then keeps growing with buffered sort or coverage
      // records, so one 8 MiB budget covers both.
      val header = ArrayBuffer.empty[String]; var started = false; var dict = Vector.empty[(String, Long)]
      var lengths = Map.empty[String, Long]; var ranks = Map.empty[String, Int]; var total = 0L
      val records = ArrayBuffer.empty[Vector[String]]; val blocks = collection.mutable.Map.empty[String, ArrayBuffer[(Long, Long)]]
      val referenceCounts = collection.mutable.Map.empty[String, Array[Long]]; var unknownUnmapped = 0L
      val flagNames = Vector("total", "primary", "secondary", "supplementary", "duplicates", "mapped", "paired", "read1", "read2", "proper_pair", "singletons")
      // Row i follows flagNames; column 0 counts QC-pass records and column 1 counts QC-fail
      // records (flag 0x200).
      val flags = Array.fill(flagNames.size, 2)(0L); var recordCount = 0L; var mappedCount = 0L; var baseCount = 0L; var alignedCount = 0L; var mapqTotal = 0L; var blockCount = 0L
      val refs = if (operation == "sam_calmd") references(p) else Map.empty[String, String]
      def row(s: String) = emit(s + "\n")
      def fmt(x: Double) = String.format(Locale.ROOT, "%.6f", x)
      // The started flag makes this idempotent, and once it is set any later @ line is rejected.
      // sam_sort and sam_reheader skip the echo because they write their own header. The
      // replacement dictionary must match the input's, order included.
      def begin(): Unit = if (!started) {
        started = true; dict = dictionary(header.toVector); require(dict.size <= 100000, "too many references")
        lengths = dict.toMap; ranks = dict.map(_._1).zipWithIndex.toMap; dict.foreach(x => referenceCounts(x._1) = Array(0L, 0L))
        if (format == "sam" && !Set("sam_sort", "sam_reheader").contains(operation)) header.foreach(row)
        if (operation == "sam_reheader") { val h = param(p, "header_lines").elements.asScala.map(_.asText).toVector; require(dictionary(h) == dict, "replacement dictionary differs"); h.foreach(row) }
      }
      def line(s: String): Unit = {
      active(); if (s.startsWith("@")) { require(!started && s.matches("@(HD|SQ|RG|PG|CO)\\t.*"), "invalid or misplaced SAM header"); total += s.length + 1; require(total <= 8388608, "header budget exceeded"); header += s }
        else {
          // A split limit of -1 keeps empty trailing fields in the count.
          begin(); val f = s.split("\t", -1).toVector; require(f.size >= 11, "SAM requires eleven fields"); require(f(0).nonEmpty && !f(0).exists(_.isWhitespace), "invalid read name")
          // A non-numeric FLAG, POS or MAPQ throws NumberFormatException before the range check
          // runs.
          val flag = f(1).toInt; val pos = f(3).toLong; val mapq = f(4).toInt; require(flag >= 0 && flag <= 65535 && pos >= 0 && pos <= Int.MaxValue && mapq >= 0 && mapq <= 255, "invalid alignment fields")
          val mapped = (flag & 0x4) == 0; require(f(2) == "*" || lengths.contains(f(2)), "unknown reference"); require(!mapped || !(f(2) == "*" || pos <= 0), "mapped read requires reference position")
          // QUAL must be "*" or printable ASCII of the same length as SEQ; a QUAL given with SEQ
          // "*" is rejected.
          require(f(9) == "*" || f(9).matches("[A-Za-z=.]+"), "invalid SAM sequence"); require(f(10) == "*" || !(f(9) == "*" || f(10).length != f(9).length || !f(10).forall(c => c >= '!' && c <= '~')), "invalid SAM quality")
          // findAllMatchIn silently skips junk, so the next check re-renders the pairs and
          // compares them with the field; "05M" re-renders as "5M" and fails.
          val cigar = if (f(5) == "*") Vector.empty else "([0-9]+)([MIDNSHP=X])".r.findAllMatchIn(f(5)).map { m =>
            require(m.group(1).length <= 10, "CIGAR length overflow"); val n = m.group(1).toLong; require(n > 0 && n <= Int.MaxValue, "invalid CIGAR length"); n -> m.group(2).head
          }.toVector
          require(f(5) == "*" || cigar.map { case (n, c) => s"$n$c" }.mkString == f(5), "invalid CIGAR")
          // Example: 3S5M2D4M gives query 12 (S, M, M) and reference 11 (M, D, M).
          val query = cigar.filter(x => "MIS=X".contains(x._2)).map(_._1).sum; val reference = cigar.filter(x => "MDN=X".contains(x._2)).map(_._1).sum
          // With pos 10 and a reference span of 11, the reference must be at least 20 long.
          require(f(9) == "*" || f(5) == "*" || query == f(9).length, "CIGAR sequence length mismatch"); require(!mapped || cigar.nonEmpty && reference > 0 && pos - 1 + reference <= lengths(f(2)), "alignment outside reference")
          val aligned = cigar.filter(x => "M=X".contains(x._2)).map(_._1).sum
          operation match {
            // Only primary records (0x900 clear) that have a sequence are exported. Reverse-strand
            // reads are reverse-complemented and their quality reversed. A missing QUAL is filled
            // with missing_quality + 33, so 30 becomes '?'.
            case "sam_to_fastq" => if ((flag & 0x900) == 0 && f(9) != "*") { val reverse = (flag & 0x10) != 0; val sequence = if (reverse) f(9).reverse.map(c => Genetics.complement(c)) else f(9)
              val q = if (f(10) == "*") ((param(p, "missing_quality").asInt() + 33).toChar.toString * f(9).length) else if (reverse) f(10).reverse else f(10); row("@" + f(0)); row(sequence); row("+"); row(q) }
            case "sam_reheader" => row(s)
            // Only primary records are counted; the mapped-only sums feed the mean MAPQ.
            case "sam_alignment_stats" => if ((flag & 0x900) == 0) { recordCount += 1; if (mapped) { mappedCount += 1; mapqTotal += mapq; alignedCount += aligned }; if (f(9) != "*") baseCount += f(9).length }
            case "sam_calmd" => if (!mapped) row(s) else {
              // The reference DNA given must be exactly as long as its @SQ LN.
              require(f(9) != "*" && refs.contains(f(2)) && refs(f(2)).length == lengths(f(2)), "matching reference and SEQ required"); require(!cigar.exists(_._2 == 'N'), "CIGAR N skips unsupported")
              // q indexes the read and at is the zero-based reference offset.
              val dna = refs(f(2)); val sequence = f(9).toUpperCase(Locale.ROOT); val md = new java.lang.StringBuilder; var matched = 0L; var nm = 0L; var q = 0; var at = (pos - 1).toInt
              cigar.foreach { case (n, c) => active(); c match {
                // Example: reference ACGT, read ACTT, 4M gives MD "2G1" and NM 1. An N in the read
                // always counts as a mismatch.
                case '=' | 'M' | 'X' => for (i <- 0L until n) { if ((i & 0xfff) == 0) active(); if (sequence(q) == dna(at) && sequence(q) != 'N') matched += 1 else { md.append(matched).append(dna(at)); matched = 0; nm += 1 }; q += 1; at += 1 }
                // A deletion closes the current match run, writes ^ and the deleted reference
                // bases, and adds its length to NM.
                case 'D' => md.append(matched).append('^').append(dna.substring(at, at + n.toInt)); matched = 0; at += n.toInt; nm += n
                // Insertions advance the read and add to NM, soft clips advance only the read, and
                // H and P consume nothing.
                case 'I' => q += n.toInt; nm += n; case 'S' => q += n.toInt; case 'H' | 'P' => ()
                case _ => throw new IllegalArgumentException("unsupported CIGAR") } }; md.append(matched)
              // Any old NM and MD tags are removed, and the new ones are added after the remaining
              // optional fields.
              row((f.take(11) ++ f.drop(11).filterNot(x => x.startsWith("NM:") || x.startsWith("MD:")) ++ Vector(s"NM:i:$nm", s"MD:Z:$md")).mkString("\t")) }
            case "sam_flagstat" => val primary = (flag & 0x900) == 0
              // The order follows flagNames. Pair categories count only primary records, and
              // proper_pair and singletons (paired with mate unmapped, 0x9) also need the read
              // itself to be mapped.
              val predicates = Vector(true, primary, (flag & 0x100) != 0, (flag & 0x800) != 0, (flag & 0x400) != 0, mapped, primary && (flag & 0x1) != 0,
                primary && (flag & 0x41) == 0x41, primary && (flag & 0x81) == 0x81, primary && (flag & 0x3) == 0x3 && mapped, primary && (flag & 0x9) == 0x9 && mapped)
              // Math.addExact throws instead of wrapping if a count overflows.
              val qc = if ((flag & 0x200) == 0) 0 else 1; predicates.indices.foreach(i => if (predicates(i)) flags(i)(qc) = Math.addExact(flags(i)(qc), 1L))
            // Column 0 counts mapped records and column 1 counts unmapped records placed on that
            // reference; records with RNAME "*" are counted separately.
            case "sam_reference_counts" => if (f(2) == "*") unknownUnmapped += 1 else referenceCounts(f(2))(if (mapped) 0 else 1) += 1
            // Whole records are buffered, capped at 100000 records plus the shared byte budget.
            case "sam_collate" | "sam_sort" => total += s.length + 1; require(total <= 8388608 && records.size < 100000, "SAM sort buffer exceeded"); records += f
            case "sam_coverage" | "sam_depth" =>
              // 0x704 leaves out unmapped, secondary, QC-fail and duplicate records.
              if (mapped && (flag & 0x704) == 0) {
                referenceCounts(f(2))(0) += 1; total += s.length + 1; require(total <= 8388608, "coverage input budget exceeded"); var at = pos - 1
                cigar.foreach { case (n, c) =>
                  // Blocks are zero-based and half-open. Example: pos 10 with 2M3D2M gives [9,11)
                  // and [14,16); D and N advance without adding coverage.
                  if ("M=X".contains(c)) { blockCount += 1; require(blockCount <= 1000000, "too many coverage blocks"); blocks.getOrElseUpdate(f(2), ArrayBuffer.empty) += at -> (at + n) }
                  if ("MDN=X".contains(c)) at += n
                }
              }
            case _ => throw new IllegalArgumentException("unknown SAM operation")
          }
        }
      }
    // Calling begin() again means an input with only a header, or no lines at all, still gets its
    // dictionary and header output.
    lines(input)(line); begin()
    if (operation == "sam_flagstat") { row("category\tqc_pass\tqc_fail"); flagNames.indices.foreach(i => row(s"${flagNames(i)}\t${flags(i)(0)}\t${flags(i)(1)}")) }
    // A final "*" row reports records that had no reference.
    if (operation == "sam_reference_counts") { dict.foreach { case (n, l) => row(s"$n\t$l\t${referenceCounts(n)(0)}\t${referenceCounts(n)(1)}") }; row(s"*\t0\t0\t$unknownUnmapped") }
    if (operation == "sam_alignment_stats") { row("records\tmapped\tunmapped\tbases\taligned_bases\tmean_mapping_quality")
      row(s"$recordCount\t$mappedCount\t${recordCount - mappedCount}\t$baseCount\t$alignedCount\t${fmt(if (mappedCount == 0) 0 else mapqTotal.toDouble / mappedCount)}") }
    // Records are grouped by read name in order of first appearance, and each group keeps its
    // input order.
    if (operation == "sam_collate") { val groups = LinkedHashMap.empty[String, ArrayBuffer[Vector[String]]]; records.foreach { f => active(); groups.getOrElseUpdate(f(0), ArrayBuffer.empty) += f }; groups.values.foreach(_.foreach { f => active(); row(f.mkString("\t")) }) }
    if (operation == "sam_sort") {
      // Any order value other than queryname sorts by coordinate. A missing @HD is replaced by
      // "@HD\tVN:1.6", and any old SO tag is replaced.
      val order = param(p, "order").asText; val hd = header.filter(_.startsWith("@HD\t")); require(hd.size <= 1, "duplicate @HD")
      row((hd.headOption.map(_.split("\t").toVector.filterNot(_.startsWith("SO:"))).getOrElse(Vector("@HD", "VN:1.6")) :+ s"SO:$order").mkString("\t"))
      header.filterNot(_.startsWith("@HD\t")).foreach(row)
      // sortBy is stable, and RNAME "*" ranks Int.MaxValue, so unplaced records sort last and ties
      // keep input order.
      val sorted = if (order == "queryname") records.sortBy(_(0)) else records.sortBy(f => (ranks.getOrElse(f(2), Int.MaxValue), f(3).toLong))
      sorted.foreach { f => active(); row(f.mkString("\t")) }
    }
    if (operation != "sam_depth" && operation != "sam_coverage") return
    if (operation == "sam_coverage") row("reference\tlength\treads\tcovered_bases\tcoverage_percent\tmean_depth")
    var outputPositions = 0L
    dict.foreach { case (name, length) =>
      // sweep over block start (+1) and end (-1) events to get the depth between positions
      active(); val events = collection.mutable.Map.empty[Long, Long]; blocks.getOrElse(name, ArrayBuffer.empty).foreach { case (a, z) => events(a) = events.getOrElse(a, 0L) + 1; events(z) = events.getOrElse(z, 0L) - 1 }
      var depth = 0L; var at = 0L; var covered = 0L; var sum = 0L
      // Depth stays constant between events. Example: blocks [9,11) and [10,12) give covered 3 and
      // sum 4.
      events.toVector.sortBy(_._1).foreach { case (x, d) => active(); if (depth > 0) { covered += x - at; sum = Math.addExact(sum, Math.multiplyExact(x - at, depth))
        if (operation == "sam_depth") { outputPositions += x - at; require(outputPositions <= 1000000, "depth output exceeds 1000000 positions")
          // Only covered positions are written, as 1-based coordinates.
          for (i <- at until x) { active(); row(s"$name\t${i + 1}\t$depth") } } }; depth += d; at = x }
      // Dividing by length is sound because dictionary() requires every length to be positive.
      if (operation == "sam_coverage") row(s"$name\t$length\t${referenceCounts(name)(0)}\t$covered\t${fmt(covered * 100.0 / length)}\t${fmt(sum.toDouble / length)}")
    }
  }
}
