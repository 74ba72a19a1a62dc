/*
 * Parses DNA FASTA input and turns it into tab-separated result rows. fasta validates each record
 * and hands its header and uppercased bases to a callback. NucleotideScience.run writes the
 * heading for the selected operation and then zero or more rows per record.
 * CodonComparison.runPair reads exactly one record from each of two streams and reports how far
 * apart their codon frequencies are. Parameters come from a JsonNode through param. In run, the
 * hit and comparison budgets are counted across all records of one call, while fasta limits each
 * record's length and the number of records.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.*
import java.io._
import java.util.Locale
import scala.jdk.CollectionConverters._

/**
 * Mixed only into ExtendedOperator subclasses, which supply lines, active and the other helpers
 * used here.
 */
trait DnaFasta {
  this: ExtendedOperator =>

  /**
   * A '>' line closes the previous record and opens a new one, and the header passed on is the
   * text after '>' without trimming. Blank lines are skipped, and sequence lines are joined across
   * line breaks. For example, ">r1", "acg" and "TT" yield ("r1", "ACGTT").
   */
  protected def fasta(in: InputStream)(accept: (String, String) => Unit): Unit = {
    var title: Option[String] = None
    val bases = new java.lang.StringBuilder
    var count = 0
    // Only emits once a header has been seen, so the flush at the first header does nothing; a
    // header with no bases after it fails here.
    def flush(): Unit =
      title.foreach { h =>
        require(bases.length > 0, "nonempty DNA required")
        count += 1
        require(count <= 100000, "record budget exceeded")
        accept(h, bases.toString)
      }
    lines(in) { s =>
      active()
      if (s.startsWith(">")) {
        flush()
        // Header text must be non-blank and contain no tab.
        require(s.drop(1).trim.nonEmpty && !s.contains('\t'), "valid FASTA header required")
        title = Some(s.drop(1))
        bases.setLength(0)
      } else if (s.nonEmpty) {
        // A sequence line before any header fails, as does any character outside ACGT in either
        // case.
        require(title.nonEmpty && s.forall("ACGTacgt".contains(_)), "ACGT FASTA required")
        // The length is widened to Long before adding, so the sum cannot wrap.
        require(bases.length.toLong + s.length <= 1000000L, "DNA record exceeds 1000000 bases")
        bases.append(s.toUpperCase(java.util.Locale.ROOT))
      }
    }
    flush()
    // Input with no header at all, including empty input, is rejected.
    require(count > 0, "FASTA required")
  }

  /**
   * Splits a sequence into codons. "ATGAAA" gives Vector("ATG", "AAA"), while a length such as 7
   * fails.
   */
  protected def coding(s: String): Vector[String] = {
    require(s.length % 3 == 0, "complete coding sequence required")
    s.grouped(3).toVector
  }
}

abstract class NucleotideScience(op: String) extends ExtendedOperator(op) with DnaFasta {
  override protected def format = "tsv"

  /**
   * Each element reads "CODON=weight" with a sense codon and a weight from 1 to 1000, scaled by
   * 1/1000, so "GCT=500" maps GCT to 0.5. Any malformed entry, an empty list or a repeated codon
   * fails.
   */
  private def weights(p: JsonNode): Map[String, Double] = {
    val a = param(p, "weights").elements.asScala.map { x =>
      val v = x.asText.split("=", -1)
      require(
        v.length == 2 &&
          v(0).length == 3 &&
          v(0).forall("ACGT".contains(_)) &&
          Genetics.codons(v(0)) != '*' &&
          v(1).matches("[0-9]{1,4}"),
        "sense codon=weight required"
      )
      val w = v(1).toInt
      require(w >= 1 && w <= 1000, "relative weight must be1..1000")
      v(0) -> w / 1000.0
    }.toVector
    require(a.nonEmpty && a.map(_._1).distinct.size == a.size, "unique codon weights required")
    a.toMap
  }

  /**
   * Runs the base checks and then the ones that depend on the operation. For emboss_cai it parses
   * the weights only to reject bad input early.
   */
  override protected def validate(p: JsonNode): Unit = {
    super.validate(p)
    if (operation == "emboss_palindrome")
      require(param(p, "maximum_stem").asInt >= param(p, "minimum_stem").asInt, "maximum stem below minimum")
    // Nucleotide motifs may use IUPAC letters, and peptide motifs the amino-acid letters plus X.
    // The allowed mismatches may not exceed the motif length.
    if (operation == "emboss_fuzznuc" || operation == "emboss_fuzztran") {
      val s = param(p, "pattern").asText.toUpperCase(Locale.ROOT)
      require(
        s.nonEmpty &&
          s.length <= 128 &&
          (if (operation == "emboss_fuzznuc") s.forall(Genetics.iupac.contains)
           else s.forall("ACDEFGHIKLMNPQRSTVWYX".contains(_))) &&
          param(p, "mismatches").asInt <= s.length,
        "invalid motif"
      )
    }
    if (operation == "emboss_wobble") {
      val b = param(p, "bases").asText
      require(
        b.nonEmpty && b.distinct == b && b.forall("ACGT".contains(_)),
        "unique ACGT bases required"
      )
    }
    if (operation == "emboss_cai") weights(p)
  }

  protected def run(in: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    def row(s: String): Unit = emit(s"$s\n")

    def fmt(v: Double) = {
      require(v.isFinite, "nonfinite result")
      String.format(Locale.ROOT, "%.6f", v)
    }

    def reverse(s: String) = s.reverse.map(Genetics.complement(_))

    def ints(k: String) = param(p, k).asInt

    def text(k: String) = param(p, k).asText

    val headings = Map(
      "emboss_palindrome" -> "sequence\tstart\tend\tstem\tloop",
      "emboss_equicktandem" -> "sequence\tstart\tend\tperiod\tcopies\tunit",
      "emboss_fuzznuc" -> "sequence\tstart\tend\tstrand\tmismatches\tmatch",
      "emboss_fuzztran" -> "sequence\tstart\tend\tframe\tmismatches\tpeptide",
      "emboss_cpgreport" -> "sequence\tlength\tgc_fraction\tcpg_count\tobserved_expected",
      "emboss_cpgplot" -> "sequence\tstart\tend",
      "emboss_newcpgseek" -> "sequence\tstart\tend\tscore",
      "emboss_syco" -> "sequence\tamino_acid\tcodons\tobserved\tentropy_bits",
      "emboss_wobble" -> "sequence\tstart_codon\tend_codon\twobble_fraction\tnonwobble_fraction",
      "emboss_cai" -> "sequence\tcodons\tcai"
    )
    row(headings(operation))
    // Declared outside the per-record callback, so both budgets cover the whole input rather than
    // each record.
    var comparisons = 0L
    var hits = 0
    def hit(s: String): Unit = {
      hits += 1
      require(hits <= 100000, "output hit budget exceeded")
      row(s)
    }
    // Counts one base or residue comparison, calls active every 4096 comparisons and fails past
    // 64,000,000.
    def visit(): Unit = {
      comparisons += 1
      if ((comparisons & 0xfff) == 0) active()
      require(comparisons <= 64000000L, "comparison budget exceeded")
    }
    fasta(in) { (header, seq) =>
      // The output id is the header up to its first whitespace.
      val id = header.takeWhile(!_.isWhitespace)
      active()
      operation match {
        case "emboss_cpgreport" =>
          val c = seq.count(_ == 'C')
          val g = seq.count(_ == 'G')
          val cg = seq.sliding(2).count(_ == "CG")
          // Observed/expected CpG is cg*length/(c*g). For "CGCG": c=2, g=2, cg=2 and length 4, so
          // the GC fraction is 1.000000 and the ratio is 2.000000. It is 0 when C or G is absent.
          row(
            s"$id\t${seq.length}\t${fmt((c + g).toDouble / seq.length)}\t$cg\t${fmt(
              if (c == 0 || g == 0) 0.0 else cg.toDouble * seq.length / (c.toDouble * g)
            )}"
          )
        case "emboss_cai" =>
          val w = weights(p)
          val codons = coding(seq).filter(Genetics.codons(_) != '*')
          require(
            codons.nonEmpty && codons.forall(w.contains),
            "weights required for every observed sense codon"
          )
          // Geometric mean of the weights over the sense codons. Weights 0.5 and 1.0 give exp((ln
          // 0.5 + 0)/2) = 0.707107.
          row(
            s"$id\t${codons.size}\t${fmt(
              math.exp(codons.map(c => math.log(w(c))).sum / codons.size)
            )}"
          )

        case "emboss_wobble" =>
          val codons = coding(seq)
          val width = ints("window")
          var third = 0
          var other = 0
          // sign +1 adds a codon to the window and -1 removes it. third counts a codon whose third
          // base is in the chosen bases, and other counts its first two bases that are.
          def change(c: String, sign: Int): Unit = {
            third += sign * (if (text("bases").contains(c(2))) 1 else 0)
            other += sign * c.take(2).count(text("bases").contains(_))
          }

          // With fewer codons than the window, the record gives no rows. Each later window drops
          // the codon before it and adds the new last one, so the counts stay current without a
          // rescan.
          if (codons.size >= width) {
            codons.take(width).foreach(change(_, 1))
            for (i <- 0 to codons.size - width) {
              active()
              if (i > 0) {
                change(codons(i - 1), -1)
                change(codons(i + width - 1), 1)
              }
              hit(
                s"$id\t${i + 1}\t${i + width}\t${fmt(
                  third.toDouble / width
                )}\t${fmt(other.toDouble / (width * 2))}"
              )
            }
          }
        // A run scores cpg_score for each CG dinucleotide and -1 for any other. When the score
        // falls to zero or below, the run's best prefix is reported if it reaches threshold, and a
        // new run starts.
        case "emboss_newcpgseek" =>
          var score, best = 0L
          var start, end = 0
          def flush(): Unit = {
            if (best >= ints("threshold")) hit(s"$id\t${start + 1}\t$end\t$best")
            score = 0L
            best = 0L
          }
          (0 until (seq.length - 1)).foreach { i =>
            if ((i & 0xfff) == 0) active()
            if (score == 0L) start = i
            // With cpg_score 3, "CGA" scores 3 at i=0 (best 3, end 2) and 2 at i=1. The final
            // flush then reports start 1, end 2, score 3.
            score += (if (seq.substring(i, i + 2) == "CG") ints("cpg_score") else -1)
            if (score > best) {
              best = score
              end = i + 2
            }
            if (score <= 0L) flush()
          }
          flush()
        // For each amino acid, in order of its letter, it reports how many distinct sense codons
        // occur, their total count and the Shannon entropy of their usage in bits. Two codons seen
        // once each give 1.000000.
        case "emboss_syco" =>
          val counts =
            coding(seq).filter(Genetics.codons(_) != '*').groupMapReduce(identity)(_ => 1)(_ + _)
          counts.toVector.groupBy(x => Genetics.codons(x._1)).toVector.sortBy(_._1).foreach {
            case (aa, a) =>
              val t = a.map(_._2).sum
              val e = -a
                .map(x => x._2.toDouble / t)
                .map(q => q * math.log(q) / math.log(2.0))
                .sum
              // A single codon gives an entropy of -0.0, and this maps it to 0.0 so it is not
              // printed as "-0.000000".
              hit(s"$id\t$aa\t${a.size}\t$t\t${fmt(if (e == 0) 0.0 else e)}")
          }
        // For each period, it looks for runs of at least minimum_copies whole copies of a unit
        // that is not itself a repeat of a shorter unit.
        case "emboss_equicktandem" =>
          (1 to ints("maximum_period")).foreach { period =>
            var i = 0
            // The product is computed as Long, so large parameters cannot wrap past the bound.
            while (i + period.toLong * ints("minimum_copies") <= seq.length) {
              active()
              val unit = seq.substring(i, i + period)
              // k=1 is a divisor too, so any unit longer than one base made of a single letter is
              // rejected as not primitive.
              val primitive =
                !(1 until period)
                  .exists(k => period % k == 0 && (0 until period).forall { j => visit(); unit(j) == unit(j % k) })
              if (primitive) {
                var end = i + period
                var same = true
                while (same && end + period <= seq.length) {
                  var j = 0
                  while (j < period && same) {
                    visit()
                    same = seq(end + j) == unit(j)
                    j += 1
                  }
                  if (same) end += period
                }
                val copies = (end - i) / period
                if (copies >= ints("minimum_copies")) {
                  hit(s"$id\t${i + 1}\t$end\t$period\t$copies\t$unit")
                  // After a reported run, scanning resumes one base after the start of the last
                  // full copy rather than at the next base.
                  i = end - period + 1
                } else i += 1
              } else i += 1
            }
          }
        // A window of w bases qualifies when its GC percent and its observed/expected ratio times
        // 100 reach their minimums. Overlapping or touching qualifying windows merge into one
        // region, which is reported if it spans at least minimum_length.
        case "emboss_cpgplot" =>
          val w = ints("window")
          if (seq.length >= w) {
            var c, g, cg, from, until = 0
            from = -1
            def flush(): Unit = {
              if (from >= 0 && until - from >= ints("minimum_length")) hit(s"$id\t${from + 1}\t$until")
              from = -1
            }

            c = seq.take(w).count(_ == 'C')
            g = seq.take(w).count(_ == 'G')
            cg = seq.take(w).sliding(2).count(_ == "CG")
            for (i <- 0 to seq.length - w) {
              active()
              // Sliding by one removes the base and the CG pair leaving at the left and adds those
              // entering at the right.
              if (i > 0) {
                if (seq(i - 1) == 'C') c -= 1
                if (seq(i - 1) == 'G') g -= 1
                if (seq(i + w - 1) == 'C') c += 1
                if (seq(i + w - 1) == 'G') g += 1
                if (seq.substring(i - 1, i + 1) == "CG") cg -= 1
                if (seq.substring(i + w - 2, i + w) == "CG") cg += 1
              }
              val oe = if (c == 0 || g == 0) 0.0 else cg.toDouble * w / (c.toDouble * g)
              if (
                (c + g) * 100.0 / w >= ints("minimum_gc_percent") &&
                oe * 100 >= ints("minimum_oe_x100")
              ) {
                // A qualifying window that starts past the current region's end closes that
                // region. With w=100, qualifying windows at 0 and 1 merge into positions 1..101.
                if (from >= 0 && i > until) flush()
                if (from < 0) from = i
                until = i + w
              }
            }
            flush()
          }
        // For each start and loop length, it finds the longest stem in minimum_stem..maximum_stem
        // whose bases match the complements of the mirrored bases after the loop. There is at most
        // one row per start and loop.
        case "emboss_palindrome" =>
          for start <- seq.indices do
            active()
            for loop <- 0 to ints("maximum_loop") do
              var stem = ints("minimum_stem")
              var best = 0
              while (stem <= ints("maximum_stem") && start + 2 * stem + loop <= seq.length) {
                var j = 0
                var equal = true
                while (j < stem && equal) {
                  visit()
                  equal = seq(start + j) == Genetics.complement(seq(start + 2 * stem + loop - 1 - j))
                  j += 1
                }
                // A failed stem does not stop the search, because a longer stem may still match.
                if (equal) best = stem
                stem += 1
              }
              if (best > 0) hit(s"$id\t${start + 1}\t${start + 2 * best + loop}\t$best\t$loop")
        case "emboss_fuzznuc" | "emboss_fuzztran" =>
          val pattern = text("pattern").toUpperCase(Locale.ROOT)
          val translated = operation == "emboss_fuzztran"
          // Translated search always scans both strands in three frames, turning each full codon
          // into a residue through Genetics.codons.
          val strands =
            if (translated || param(p, "both_strands").asBoolean)
              Vector(seq -> 0, reverse(seq) -> 1)
            else Vector(seq -> 0)
          for
            (strandSeq, strand) <- strands
            frame <- if (translated) 0 until 3 else 0 until 1
          do
            val target =
              if (translated)
                strandSeq.drop(frame).grouped(3).filter(_.length == 3).map(Genetics.codons).mkString
              else strandSeq
            for i <- 0 to target.length - pattern.length do
              // Every position is compared and counted as a visit, with no early exit. An X in a
              // peptide motif matches anything.
              val mismatches = pattern.indices.count { j =>
                visit()
                if (translated) pattern(j) != 'X' && pattern(j) != target(i + j)
                else !Genetics.iupac(pattern(j)).contains(target(i + j))
              }
              if (mismatches <= ints("mismatches")) {
                val a = if (translated) frame + i * 3 else i
                val z = if (translated) frame + (i + pattern.length) * 3 else i + pattern.length
                // Reverse-strand hits are mapped back to forward 1-based coordinates. With a
                // length of 10, a=0 and z=3, the hit reports 8..10.
                val start = if (strand == 0) a + 1 else seq.length - z + 1
                val end = if (strand == 0) z else seq.length - a
                val marker =
                  if (translated) ((if (strand == 0) frame + 1 else -(frame + 1)).toString)
                  else if (strand == 0) "+"
                  else "-"
                hit(
                  s"$id\t$start\t$end\t$marker\t$mismatches\t${target.substring(i, i + pattern.length)}"
                )
              }
      }
    }
  }

}

/**
 * Compares the codon usage of a query stream with a reference stream.
 */
abstract class CodonComparison(op: String) extends PairedStreams(op) with DnaFasta {
  override protected def format = "tsv"

  protected def runPair(
      reference: InputStream,
      source: InputStream,
      emit: String => Unit,
      p: JsonNode
  ): Unit = {
    def read(i: InputStream) = {
      var all = Vector.empty[(String, Vector[String])]
      fasta(i) { (h, s) =>
        all :+= h.takeWhile(!_.isWhitespace) -> coding(s)
      }
      require(all.size == 1, "exactly one coding sequence required")
      all.head
    }
    // Each stream must hold exactly one record. Because bases are non-empty and whole codons, each
    // codon vector has at least one codon, so the divisions below never divide by zero.
    val (a, x) = read(source)
    val (b, y) = read(reference)
    val xc = x.groupMapReduce(identity)(_ => 1)(_ + _)
    val yc = y.groupMapReduce(identity)(_ => 1)(_ + _)
    // Jensen–Shannon divergence in bits over the union of codons, which ranges from 0 to 1. The
    // keys are sorted so the sum always adds in the same order. Query [AAA] against reference
    // [CCC] gives 0.5 + 0.5 = 1.000000.
    val divergence = (xc.keySet ++ yc.keySet).toVector.sorted
      .map { k =>
        active()
        val u = xc.getOrElse(k, 0).toDouble / x.size
        val v = yc.getOrElse(k, 0).toDouble / y.size
        val m = (u + v) / 2
        (if (u == 0) 0.0 else u * math.log(u / m) / math.log(2.0) / 2) +
          (if (v == 0) 0.0 else v * math.log(v / m) / math.log(2.0) / 2)
      }
      .sum
    emit("query\treference\tquery_codons\treference_codons\tjs_divergence_bits\n")
    emit(
      s"$a\t$b\t${x.size}\t${y.size}\t${String.format(Locale.ROOT, "%.6f", if (divergence == 0) 0.0 else divergence)}\n"
    )
  }
}
