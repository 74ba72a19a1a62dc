/*
 * Parses FASTA text and runs one sequence operation on each record, using the nucleotide and codon
 * tables in Genetics. The run method reads lines, collects each record's sequence under its header
 * and passes finished records to accept, which dispatches on operation. Most operations write rows
 * per record straight away. codon_count and fasta_stats instead accumulate across records and
 * print totals only after the final flush. Long loops call active() every 4096 steps.
 */
package xstream.galaxy
import java.io.InputStream
import java.util.Locale

import com.fasterxml.jackson.databind.JsonNode

object Genetics {
  /**
   * Maps each IUPAC code to the bases it allows, with U read as T; used both to validate sequences
   * and as per-position match sets in motif search.
   */
  val iupac = Map(
    'A' -> "A", 'C' -> "C", 'G' -> "G", 'T' -> "T", 'U' -> "T", 'R' -> "AG", 'Y' -> "CT",
    'S' -> "CG", 'W' -> "AT", 'K' -> "GT", 'M' -> "AC", 'B' -> "CGT", 'D' -> "AGT",
    'H' -> "ACT", 'V' -> "ACG", 'N' -> "ACGT")

  /**
   * Pairs characters by position, so R becomes Y, U becomes A and '-' stays '-'.
   */
  val complements = "ACGTRYMKBDHVSWNU-".zip("TGCAYRKMVHDBSWNA-").toMap
  /**
   * Looks the character up in upper case and throws on unknown codes. For RNA it turns a T result
   * into U, then restores the input's case, so 'a' with rna gives 'u'.
   */
  def complement(c: Char, rna: Boolean = false) = {
    val x = complements.getOrElse(c.toUpper, throw new IllegalArgumentException("invalid nucleotide"))
    val y = if (rna && x == 'T') 'U' else x
    if (c.isLower) y.toLower else y
  }

  /**
   * The nested loop yields all 64 codons in TCAG order (TTT, TTC, TTA, TTG, TCT, …), and the aa
   * string must follow that same order. For example, TTT maps to F and TAA maps to '*'.
   */
  val codons = {
    val nts = "TCAG"
    val aa  = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG"
    (for { a <- nts; b <- nts; c <- nts } yield "" + a + b + c).zip(aa).toMap
  }
}

abstract class ExtendedSequence(op: String) extends ExtendedOperator(op) {
  import Genetics._

  override protected def format = operation match {
    case "reverse_complement" | "translate" | "colorspace_to_fasta" => "fasta"
    case "find_subsequences" => "bed"
    case _ => "tsv"
  }

  override protected def run(input: InputStream, emit: String => Unit, p: JsonNode) = {
    var header = Option.empty[String]
    val record = new java.lang.StringBuilder
    // Every codon starts at zero, so the final table also lists codons that never occur.
    val counts = scala.collection.mutable.Map.from(codons.keys.toVector.map(_ -> 0L))
    val lengths = collection.mutable.ArrayBuffer.empty[Long]
    val contigs = collection.mutable.ArrayBuffer.empty[Long]
    val global = scala.collection.mutable.Map.from("ACGTN".map(_ -> 0L))
    var gapCount = 0L
    def row(s: String) = emit(s + "\n")
    def t(k: String) = param(p, k).asText
    def b(k: String) = param(p, k).asBoolean
    // Handles one complete record. The title excludes '>', and id is the title up to its first
    // whitespace.
    def accept(title: String, sequence: String) = {
      active()
      val seq = sequence.toUpperCase(Locale.ROOT)
      val id = title.takeWhile(!_.isWhitespace)
      operation match {
        case "reverse_complement" =>
          val rna = t("alphabet") == "rna"
          // The check uses the upper-cased copy, but the output complements the original text, so
          // lower-case letters stay lower case.
          require(seq.indexOf(if (rna) 'T' else 'U') < 0, "sequence alphabet does not match configured DNA/RNA")
          row(s">$title")
          row(sequence.reverseIterator.map(x => complement(x, rna)).mkString)
        case "find_subsequences" =>
          require(seq.forall(iupac.contains), "invalid nucleotide")
          val pattern = t("pattern").toUpperCase(Locale.ROOT).replace('U', 'T')
          // U reads as T in the sequence too, so RNA input matches the pattern.
          val bases = seq.replace('U', 'T')
          // Caps sequence length times pattern length at 64 million comparisons.
          require(seq.length.toLong * pattern.length <= 64_000_000, "motif comparison budget exceeded")
          val strands = if (t("strand") == "both") Vector("+", "-") else Vector(if (t("strand") == "forward") "+" else "-")
          for (strand <- strands) {
            // The minus strand searches the reverse complement of the pattern, so AAG becomes CTT,
            // and positions stay in forward coordinates.
            val query = if (strand == "+") pattern else pattern.reverse.map(complement(_))
            val code = query.map(iupac(_).toSet)
            var i = 0
            // Reset for each strand, so the hit limit applies to each strand separately.
            var hits = 0
            while (i + query.length <= seq.length) {
              if ((i & 0xfff) == 0) active()
              if (query.indices.forall(j => code(j).contains(bases(i + j)))) {
                hits += 1
                require(hits <= 100_000, "motif hits exceed output budget")
                // Writes a BED row with a 0-based start and an exclusive end.
                row(s"$id\t$i\t${i + query.length}\t$title\t\t$strand")
              }
              i += 1
            }
          }
        case "codon_count" =>
          require(seq.length % 3 == 0 && seq.forall(c => "ACGT".contains(c)), "codon_count requires complete unambiguous DNA codons")
          // Math.addExact throws instead of wrapping on overflow.
          for ((c, i) <- seq.grouped(3).zipWithIndex) { if ((i & 0xfff) == 0) active(); counts(c) = Math.addExact(counts(c), 1L) }
        case "base_distribution" =>
          require(seq.forall(iupac.contains), "invalid nucleotide")
          val n = "ACGT".map(c => seq.count(_ == c))
          // A fraction between 0 and 1, so ACGG gives 0.750000.
          val gc = if (seq.isEmpty) 0.0 else (n(1) + n(2)).toDouble / seq.length
          row((Vector(id) ++ n.map(_.toString) ++ Vector(seq.length.toString, String.format(Locale.ROOT, "%.6f", gc))).mkString("\t"))
        case "colorspace_to_fasta" =>
          require(seq.nonEmpty && "ACGT".contains(seq.head), "SOLiD leading nucleotide must be A/C/G/T")
          // Example: leading A is state 0. Color 1 gives 0^1=1 (C), then color 3 gives 1^3=2 (G).
          var state = "ACGT".indexOf(seq.head)
          val out = new java.lang.StringBuilder
          if (b("keep_prefix")) out.append(seq.head)
          // each color XORs the index of the previous base
          for ((c, i) <- seq.drop(1).zipWithIndex) {
            if ((i & 0xfff) == 0) active()
            require(c.isDigit && c <= '3', "invalid SOLiD color")
            state ^= c - '0'
            out.append("ACGT"(state))
          }
          row(s">$title"); row(out.toString)
        case "translate" =>
          require(seq.forall(iupac.contains), "invalid nucleotide")
          val dna = seq.replace('U', 'T')
          require(dna.length % 3 == 0, "partial terminal codon")
          // Codons containing ambiguity codes have no table entry and become X.
          val aa = dna.grouped(3).map(c => codons.getOrElse(c, 'X')).mkString
          val translated = if (b("cds")) {
            // A complete CDS must start with ATG and end with its only stop codon, which is then
            // removed.
            require(dna.startsWith("ATG") && aa.nonEmpty && aa.last == '*' && !aa.dropRight(1).contains('*'), "invalid complete CDS")
            aa.dropRight(1)
          } else if (b("to_stop")) aa.takeWhile(_ != '*') else aa
          row(s">$title"); row(translated)
        case "fasta_stats" =>
          require(seq.forall(iupac.contains), "invalid nucleotide")
          require(lengths.size < 100_000, "too many sequences")
          lengths += seq.length
          for (c <- "ACGTN") global(c) = Math.addExact(global(c), seq.count(_ == c))
          // Splits the record at runs of N. ACNNGT yields contigs 2 and 2 plus one gap, while NNAC
          // yields one contig and no gap, since the run is leading.
          var i = 0; var start = 0
          while (i < seq.length) {
            if ((i & 0xfff) == 0) active()
            if (seq(i) == 'N') {
              if (i > start) { require(contigs.size < 100_000, "too many contigs"); contigs += i - start }
              val at = i
              while (i < seq.length && seq(i) == 'N') i += 1
              // only N runs between bases count as gaps
              if (at > 0 && i < seq.length) gapCount += 1
              start = i
            } else i += 1
          }
          if (start < seq.length) {
            require(contigs.size < 100_000, "too many contigs")
            contigs += seq.length - start
          }
      }
    }
    // Does nothing before the first header and sends the buffered record to accept.
    def flush() = header.foreach(h => accept(h, record.toString))
    if (operation == "base_distribution") row("Gene\tA\tC\tG\tT\tLength\tCG%")
    lines(input) { s =>
      // Blank lines and '#' comment lines are ignored.
      if (s.nonEmpty && !s.startsWith("#")) {
        if (s.startsWith(">")) {
          flush()
          require(s.length > 1, "FASTA title missing")
          header = Some(s.drop(1))
          record.setLength(0)
        } else {
          require(header.nonEmpty, "sequence must follow FASTA header")
          val value = s.filterNot(_.isWhitespace)
          // Limits each record to 8 MiB of characters after whitespace is removed.
          require(record.length.toLong + value.length <= 8L * 1024 * 1024, "sequence exceeds 8 MiB characters")
          record.append(value)
        }
      }
    }
    // The last record has no following header, so it is flushed here.
    flush()
    if (operation == "codon_count") counts.keys.toVector.sorted.foreach(k => row(s"$k\t${counts(k)}"))
    if (operation == "fasta_stats") {
      def stats(label: String, values: Seq[Long]) = {
        val sorted = values.sorted.reverse
        val sum = sorted.sum
        val mean = if (sorted.isEmpty) 0.0 else sum.toDouble / sorted.size
        // Walks lengths in descending order until the running total reaches the given share of the
        // sum. It returns the length reached and how many were used. For lengths 5, 3, 2, N50
        // gives (5,1) and N90 gives (2,3).
        def nx(percent: Double) = if (sum == 0) 0L -> 0 else {
          var i = 0; var total = 0L
          while (i < sorted.size && total < sum * percent) { total += sorted(i); i += 1 }
          sorted(i - 1) -> i
        }
        val a = nx(.5); val c = nx(.9)
        row(s"$label L50\t${a._2}"); row(s"$label N50\t${a._1}")
        row(s"$label L90\t${c._2}"); row(s"$label N90\t${c._1}")
        val genome: Long = param(p, "genome_size").asInt
        // Like N50, but the threshold is half of genome_size. It gives 0 if the lengths never
        // reach that threshold.
        if (genome > 0) { var total = 0L; val ng = sorted.find { x => total += x; total >= genome / 2.0 }.getOrElse(0L); row(s"$label NG50\t$ng") }
        row(s"$label len_max\t${sorted.headOption.getOrElse(0L)}"); row(s"$label len_min\t${sorted.lastOption.getOrElse(0L)}"); row(s"$label len_mean\t${mean.toLong}")
        // For an even count the two middle values are averaged with integer division.
        val median = if (sorted.isEmpty) 0 else if (sorted.size % 2 == 1) sorted(sorted.size / 2) else (sorted(sorted.size / 2 - 1) + sorted(sorted.size / 2)) / 2
        row(s"$label len_median\t$median")
        // Population standard deviation: it divides by the count, not by count minus one.
        val std = if (sorted.isEmpty) 0.0 else math.sqrt(sorted.map(x => math.pow(x - mean, 2)).sum / sorted.size)
        row(s"$label len_std\t${std.toLong}")
        if (label == "Scaffold") for (c <- "ATCGN") row(s"$label num_$c\t${global(c)}")
        row(s"$label num_bp\t$sum")
        if (label == "Scaffold") row(s"$label num_bp_not_N\t${sum - global('N')}")
        row(s"$label num_seq\t${values.size}")
        if (label == "Scaffold") {
          val gc = if (sum == 0) 0.0 else 100.0 * (global('G') + global('C')) / sum
          row(s"$label GC content overall\t${String.format(Locale.ROOT, "%.2f", gc)}")
        }
      }
      // Scaffold statistics cover whole records, and Contig statistics cover the N-separated
      // pieces.
      stats("Scaffold", lengths.toVector); stats("Contig", contigs.toVector); row(s"Number of gaps\t$gapCount")
    }
  }
}
