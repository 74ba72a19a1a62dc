/*
 * Four text operators: joins of two tab-separated tables by exact ID or by numeric distance,
 * insertion of one DNA sequence into another, projection of aligned protein gaps onto DNA codons,
 * and protein hydrophobicity windows or a helical wheel SVG. The three paired classes read
 * reference and source streams in full, while ProteinPresentation streams one FASTA input and
 * flushes each record when the next header arrives. Every class checks its input with require,
 * writes through emit, calls active() often, and caps rows, characters or comparisons at fixed
 * limits.
 */
package xstream.galaxy
import java.io.InputStream
import java.util.Locale

import scala.collection.mutable.ArrayBuffer

import com.fasterxml.jackson.databind.JsonNode

abstract class TableJoins(op: String) extends PairedStreams(op) {
  protected override def format = "tsv"
  protected def runPair(reference: InputStream, source: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    // Column parameters are 1-based, so source_column 1 becomes index 0. read makes every table
    // rectangular, so head.size is the width of every row.
    val b = read(reference); val a = read(source); val ac = param(p, "source_column").asInt - 1; val bc = param(p, "reference_column").asInt - 1
    require(ac < a.head.size && bc < b.head.size, "join column missing"); require((a ++ b).forall(_.nonEmpty), "row required")
    var count = 0; var output = 0L
    // Each output line counts its newline toward the character total. The limit is checked before
    // emit, so the line that would go over the limit is never written.
    def row(s: String) = { active(); count += 1; output += s.length + 1; require(count <= 100000 && output <= 16777216, "join output budget exceeded"); emit(s + "\n") }
    if (operation == "join_files_by_id") {
      require(a.forall(_(ac).nonEmpty) && b.forall(_(bc).nonEmpty), "nonempty ID required")
      // Reference rows keep their original index so full mode can find, through seen, the rows
      // that nothing matched. A mode of inner drops unmatched source rows; any other mode pads
      // them, and full also appends unmatched reference rows padded on the left.
      val groups = b.zipWithIndex.groupBy(_._1(bc)); val seen = scala.collection.mutable.Set.empty[Int]; val mode = param(p, "mode").asText
      a.foreach { x =>
        active(); val matches = groups.getOrElse(x(ac), Vector.empty)
        // A source row a,1 with no match against a 3-column reference gives a, 1, then three "."
        // fields.
        if (matches.isEmpty && mode != "inner") row((x ++ Vector.fill(b.head.size)(".")).mkString("\t"))
        matches.foreach { case (y, i) => seen += i; row((x ++ y).mkString("\t")) }
      }
      if (mode == "full") b.zipWithIndex.filterNot(x => seen(x._2)).foreach(x => row((Vector.fill(a.head.size)(".") ++ x._1).mkString("\t")))
    } else {
      // Every source row is compared with every reference row, so the product is capped: 4000 by
      // 4000 rows is just allowed.
      require(a.size.toLong * b.size <= 16000000, "numeric join comparison budget exceeded")
      // The tolerance is given in thousandths, so distance_x1000 of 250 matches keys at most 0.25
      // apart. Reference keys are parsed once, outside the loop.
      val keys = b.map(x => number(x(bc))); val tolerance = param(p, "distance_x1000").asInt / 1000.0; val closest = param(p, "closest").asBoolean
      a.foreach { x =>
        // best holds the smallest distance seen so far. Only a strictly smaller distance replaces
        // it, so on ties the earlier reference row wins.
        active(); val key = number(x(ac)); var matches = Vector.empty[(Int, Double)]; var best = Double.PositiveInfinity
        keys.zipWithIndex.foreach { case (v, i) =>
          if (i % 1024 == 0) active()
          val d = math.abs(key - v)
          if (d <= tolerance) {
            // closest mode keeps only the single nearest key within tolerance
            if (!closest) matches :+= i -> d else if (d < best) { best = d; matches = Vector(i -> d) }
          }
        }
        // Each row holds the source fields, then the reference fields, then the absolute distance
        // with six decimals. Locale.ROOT keeps a dot as the decimal separator.
        matches.foreach { case (i, d) => row((x ++ b(i)).mkString("\t") + "\t" + String.format(Locale.ROOT, "%.6f", d)) }
      }
    }
  }
  /**
   * Blank lines are skipped, and the first nonempty line fixes the width, which can be at most
   * 128. Splitting with -1 keeps trailing empty fields, so "a\t" has two fields. Each line costs
   * its length plus 64 against the character budget.
   */
  private def read(in: InputStream) = {
    val rows = ArrayBuffer.empty[Vector[String]]; var chars = 0L; var width = 0
    lines(in) { s => active(); if (s.nonEmpty) {
      val f = s.split("\t", -1).toVector; if (width == 0) width = f.size; require(f.size == width && width <= 128, "rectangular table required")
      chars += s.length + 64; require(chars <= 8388608 && rows.size < 100000, "join buffer exceeded"); rows += f } }
    require(rows.nonEmpty, "nonempty table required"); rows.toVector
  }
  private def number(s: String) = { val v = s.toDouble; require(v.isFinite && math.abs(v) <= 1e12, "bounded finite key required"); v }
}
/**
 * The single source sequence keeps its header and receives the reference sequence at position:
 * position 0 puts the insert in front, and the sequence length puts it at the end.
 */
abstract class SequenceInsertion(op: String) extends PairedStreams(op) with DnaFasta {
  protected override def format = "fasta"
  protected def runPair(reference: InputStream, source: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    def read(in: InputStream) = { var value = Vector.empty[(String, String)]; fasta(in)((h, s) => value :+= h -> s); require(value.size == 1, "exactly one DNA sequence required"); value.head }
    val (h, s) = read(source); val (_, insert) = read(reference); val at = param(p, "position").asInt; require(at <= s.length, "insertion position outside sequence")
    emit(s">$h\n${s.take(at)}$insert${s.drop(at)}\n")
  }
}
abstract class CodonProjection(op: String) extends PairedStreams(op) {
  protected override def format = "fasta"
  protected def runPair(reference: InputStream, source: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    // Headers are cut at the first whitespace. Protein records may contain gaps and stop symbols,
    // while DNA records may hold only ACGT. A record is stored when the next header appears and
    // again at the end of input.
    def read(in: InputStream, protein: Boolean) = {
      val records = ArrayBuffer.empty[(String, String)]; val sequence = new java.lang.StringBuilder; var header: Option[String] = None; var total = 0L
      def flush() = header.foreach { h => require(sequence.length > 0 && records.size < 10000, "nonempty sequence and record budget required"); records += h -> sequence.toString }
      lines(in) { s => active(); total += s.length; require(total <= 1000000, "alignment input budget exceeded")
        if (s.startsWith(">")) { flush(); val h = s.drop(1).takeWhile(!_.isWhitespace); require(h.nonEmpty, "sequence ID required"); header = Some(h); sequence.setLength(0) }
        else if (s.nonEmpty) { require(header.nonEmpty && s.forall(c => if (protein) "ACDEFGHIKLMNPQRSTVWY*-".contains(c.toUpper) else "ACGT".contains(c.toUpper)), "invalid sequence"); sequence.append(s.toUpperCase(Locale.ROOT)) } }
      flush(); require(records.nonEmpty && records.map(_._1).distinct.size == records.size, "unique nonempty records required"); records.toVector
    }
    // The proteins are an alignment, so all of them must have the same width.
    val dna = read(source, false); val proteins = read(reference, true).toMap; require(proteins.values.map(_.length).toSet.size == 1, "aligned proteins must have equal width")
    require(dna.map(_._1).toSet == proteins.keySet, "protein and DNA IDs differ")
    dna.foreach { case (id, seq) =>
      active(); require(seq.length % 3 == 0, "complete DNA codons required"); val codons = seq.grouped(3).toVector; var index = 0; val out = new java.lang.StringBuilder
      // gaps in the aligned protein become gap codons, residues consume the next DNA codon
      proteins(id).foreach { aa => active()
        // For example, protein M-K with DNA ATGAAA gives ATG---AAA. Each residue must equal
        // Genetics.codons for the codon it consumes.
        if (aa == '-') out.append("---") else { require(index < codons.size && Genetics.codons(codons(index)) == aa, "protein/codon mismatch"); out.append(codons(index)); index += 1 }
        require(out.length <= 3000000, "aligned output budget exceeded") }
      // Every DNA codon must be used by a residue, so a protein that is too short is rejected.
      require(index == codons.size, "unused DNA codons"); emit(s">$id\n${out.toString}\n")
    }
  }
}
abstract class ProteinPresentation(op: String) extends ExtendedOperator(op) {
  protected override def format = if (operation == "emboss_pepwheel") "svg" else "tsv"
  protected def run(in: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    val alphabet = ProteinProperties.alphabet
    val octanol = alphabet.zip(Vector(0.5, -0.02, 3.65, 3.65, -1.71, 1.15, 0.11, -1.12, 2.8, -1.25, -0.67, .85, .14, .77, 1.81, .46, .25, -.46, -2.09, -.71)).toMap
    val interfaceScale = alphabet.zip(Vector(.17, -.24, 1.23, 2.02, -1.13, .01, .17, -.31, .99, -.56, -.23, .42, .45, .58, .81, .13, .14, .07, -.85, -.94)).toMap
    var header: Option[String] = None; val seq = new java.lang.StringBuilder; var records = 0; var windows = 0
    // Values whose magnitude is below 5e-7 print as zero, which avoids output such as -0.000000.
    def fmt(v: Double) = String.format(Locale.ROOT, "%.6f", if (math.abs(v) < 5e-7) 0.0 else v); def row(s: String) = emit(s + "\n")
    if (operation == "emboss_octanol") row("sequence\tstart\tend\toctanol\tinterface\tdifference")
    def flush(): Unit = header.foreach { h => records += 1; require(records <= 10000 && seq.length > 0, "nonempty protein required")
      val s = seq.toString; val id = h.takeWhile(!_.isWhitespace)
      if (operation == "emboss_pepwheel") {
        require(records == 1 && s.length <= 36, "wheel requires one protein of1..36 residues"); emit("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 400 400"><circle cx="200" cy="200" r="150" fill="none" stroke="#94a3b8"/>""")
        // Residue i sits at i times angle degrees, taken mod 360. Residues that land on an angle
        // already used move 3 units inward for each earlier residue there. With angle 100, residue
        // 18 lands at 0 degrees beside residue 0, so its radius is 147.
        val used = scala.collection.mutable.Map.empty[Int, Int]; s.zipWithIndex.foreach { case (c, i) => active(); val degrees = i * param(p, "angle").asInt % 360; val ring = used.getOrElse(degrees, 0); used(degrees) = ring + 1; val radius = 150 - ring * 3; val a = degrees * math.Pi / 180; val x = 200 + radius * math.cos(a); val y = 200 + radius * math.sin(a)
          emit(s"""<circle cx="${fmt(x)}" cy="${fmt(y)}" r="13" fill="#cffafe"/><text x="${fmt(x)}" y="${fmt(y + 4)}" text-anchor="middle" font-size="12">$c</text>""") }
        row("</svg>") } else { val width = param(p, "window").asInt
        // rolling window sums: add the entering residue, drop the leaving one
        if (s.length >= width) { var oct = s.take(width).map(octanol).sum; var inter = s.take(width).map(interfaceScale).sum
          // Windows are 1-based and inclusive. Five residues with width 3 give windows 1-3, 2-4
          // and 3-5, each reporting octanol and interface means and their difference.
          for (i <- 0 to s.length - width) { active(); if (i > 0) { oct += octanol(s(i + width - 1)) - octanol(s(i - 1)); inter += interfaceScale(s(i + width - 1)) - interfaceScale(s(i - 1)) }
            windows += 1; require(windows <= 100000, "window output budget exceeded"); row(s"$id\t${i + 1}\t${i + width}\t${fmt(oct / width)}\t${fmt(inter / width)}\t${fmt((oct - inter) / width)}") } } }
    }
    // A new header first flushes the previous record. A tab in a header is rejected because the ID
    // is written into TSV rows.
    lines(in) { s => active(); if (s.startsWith(">")) { flush(); require(s.drop(1).trim.nonEmpty && !s.contains('\t'), "valid protein header required"); header = Some(s.drop(1)); seq.setLength(0) }
      else if (s.nonEmpty) { require(header.nonEmpty && s.forall(c => alphabet.contains(c.toUpper)), "standard20 protein required"); require(seq.length.toLong + s.length <= 100000, "protein record budget exceeded"); seq.append(s.toUpperCase(Locale.ROOT)) } }
    // The last record has no following header, so it is flushed here.
    flush(); require(records > 0, "FASTA required")
  }
}
