/*
 * Runs one of several genomic text conversions, chosen by the operation name, over an input
 * stream, one line at a time. Each line is checked with require and turned into zero or more rows,
 * which are passed to emit. The output format follows the operation. State that lives across lines
 * holds a partial four-line FASTQ record and the pileup interval still being built. Once the input
 * ends, a leftover partial record fails the run and any open interval is written out.
 */
package xstream.galaxy
import java.util.Locale
import com.fasterxml.jackson.databind.JsonNode
import scala.collection.mutable.ArrayBuffer

abstract class ExtendedGenomic(op: String) extends ExtendedOperator(op) {
  override protected def format: String = operation match {
    case "split_paired_reads" => "fastq"
    case "pileup_interval" => "bed"
    case "vcf_to_pgsnp" => "pgsnp"
    case _ => "tsv"
  } 
  
  override protected def run(input: java.io.InputStream, emit: String => Unit, p: JsonNode): Unit = {

    // These buffers persist across callback invocations; currentStart and currentEnd hold 1-based
    // pileup positions.
    val fastq = ArrayBuffer.empty[String]
    var currentChromosome = ""
    var currentStart, currentEnd = 0L
    val currentBases = new StringBuilder

    // shortcuts
    def n(k: String) = param(p, k).asInt
    def row(s: String) = emit(s + "\n")

    // Writes a BED row with a 0-based start, so bases ACG at positions 100..102 on chr1 become
    // "chr1 99 102 ACG".
    def flushActivePileupInterval(): Unit = {
      if (currentBases.length > 0) {
        row(s"$currentChromosome\t${currentStart - 1L}\t$currentEnd\t$currentBases")
        currentBases.setLength(0)
      }
    }

    lines(input) { line =>
      active()

      operation match {

        // make active bed intervals
        case "pileup_interval" =>

          if (line.nonEmpty && !line.startsWith("#")) {
            val f = line.split("\t", -1)
            def col(k: String) = {
              // Column parameters are 1-based, so column 3 reads f(2).
              val i = n(k) - 1
              require(i < f.length, "selected pileup column missing")
              f(i)
            }
            val chr = col("sequence_column")
            val pos = col("position_column").toLong
            val base = col("base_column")
            val coverage = col("coverage_column").toLong

            require(
              chr.nonEmpty && pos > 0L && coverage >= 0L && base.length == 1,
              "invalid pileup coordinates, base or coverage")

            // A position below min_coverage ends any open interval without adding its base.
            if (coverage < n("min_coverage")) {
              // interval is not considered active
              flushActivePileupInterval()
            }
            else {
              // The run breaks on a new chromosome, a gap in positions, or an end at
              // Long.MaxValue, where adding 1 would overflow.
              if (currentBases.length > 0 &&
                (currentChromosome != chr || currentEnd == Long.MaxValue || pos != currentEnd + 1L)) {
                flushActivePileupInterval()
              }

              if (currentBases.length == 0) {
                currentChromosome = chr
                currentStart = pos
              }

              currentEnd = pos
              // Caps an interval at 2^23 (8,388,608) bases.
              require(currentBases.length < (1 << 23), "pileup active interval exceeds budget")
              currentBases.append(base)
            }
          }

        case "split_paired_reads" =>
          fastq += line

          // Lines accumulate until a full four-line record is present.
          if (fastq.size == 4) {

            val h = fastq(0)
            val s = fastq(1)
            val plus = fastq(2)
            val quality = fastq(3)

            require(
              h.startsWith("@") && h.length > 1 && plus.startsWith("+") &&
              (plus.length == 1 || plus.drop(1) == h.drop(1)), "invalid FASTQ titles")

            require(
              s.length == quality.length && s.length % 2 == 0,
              "paired sequence/quality lengths must match and be even")

            require(
              s.forall(x => x > 32 && x < 127) && quality.forall(x => x >= 33 && x <= 126),
              "invalid sequence or quality characters")

            // Mate 1 keeps the first half and any other mate keeps the second. An 8-base read with
            // mate 2 keeps indices 4..7 and gets "/2" on its title.
            val suffix = "/" + n("mate")
            val half = s.length / 2
            val start = if (n("mate") == 1) 0 else half

            row(h + suffix)
            row(s.substring(start, start + half))
            // The suffix goes on the separator only when it repeats the title.
            row(if (plus.length == 1) "+" else plus + suffix)
            row(quality.substring(start, start + half))
            fastq.clear()
          }

        // emits per-motif counts at the left and right
        // flanks of odd numbers of prior, central, posterior windows
        case "motif_flank_counts" =>

          if (!line.isEmpty) {
            val f = line.split("\t", -1)
            // The central field must be the literal "indel". With 5 fields the center is index 2.
            require(f.length % 2 == 1 && f.length >= 3 && f(f.length / 2) == "indel",
              "expected odd window count and central indel")

            val center = f.length / 2
            val windows = n("windows")
            // Keeping windows at or below center keeps both flank ranges inside f.
            require(windows <= center, "not enough flanking windows")

            import scala.jdk.CollectionConverters._

            val motifs = param(p, "motifs").elements.asScala.map(_.asText).toVector
            require(line.length.toLong * motifs.size <= 64000000L, "motif scan budget exceeded")

            def motifCount(range: Range, m: String) = 
              range.count(i => f(i).toUpperCase(Locale.ROOT).contains(m))

            for (s <- motifs) {
              active()

              // A motif is written as "name=SEQ". Without "=", the same string is both name and
              // motif.
              val parts = s.split("=", -1)
              val m = parts.last.toUpperCase(Locale.ROOT)
              val name = parts.head
              // With center 3 and 2 windows, the left flank counts fields 1 and 2 and the right
              // flank counts fields 4 and 5. The central field is excluded.
              row(s"$name\t${motifCount(center - windows until center, m)}\t${motifCount(center + 1 to center + windows, m)}")
            }
          }

        // converts single-base VCF records to pgSnp rows
        case "vcf_to_pgsnp" =>

          if (!line.isEmpty && !line.startsWith("#")) {
            val f = line.split("\t", -1)
            require(f.size >= 10, "VCF requires sample columns")

            val pos = f(1).toLong
            require(pos > 0L, "VCF position must be positive")

            val alleles = (Vector(f(3)) ++ f(4).split(",", -1))
              .map(_.toUpperCase(Locale.ROOT))

            // Records with multi-base or non-ACGT alleles, or a FILTER other than PASS or ".",
            // emit nothing.
            if (alleles.forall(a => a.length == 1 && "ACGT".contains(a.head)) &&
                (f(6) == "PASS" || f(6) == ".")) {

              val gt = f(8).split(":", -1).indexOf("GT")
              require(gt >= 0, "VCF FORMAT lacks GT")

              val selected = n("sample_column")
              require(selected <= f.size, "selected sample column missing")
              // sample_column 0 takes every sample field from the tenth column on; otherwise it is
              // a 1-based column.
              val samples = if (selected == 0) f.drop(9).toVector else Vector(f(selected - 1))
              val counts = Array.fill(alleles.size)(0L)

              for (s <- samples) {
                active()
                val x = s.split(":", -1)

                if (s != ".") {
                  require(gt < x.size, "sample lacks GT value")

                  // GT is split on "/" or "|" and missing "." alleles are skipped. Math.addExact
                  // throws instead of wrapping.
                  for (a <- x(gt).split("[/|]", -1)) if (a != ".") {
                    require(a.matches("[0-9]+"), "invalid genotype allele")
                    val k = a.toInt
                    require(k >= 0 && k < counts.length, "genotype allele index outside ALT")
                    counts(k) = Math.addExact(counts(k), 1L)
                  }
                }
              }

              // Called alleles are the indices with a nonzero count, kept in allele order. For REF
              // A, ALT G and samples 0/1 and 1/1, counts are [1,3], giving "A/G", 2, "1,3", "0,0".
              val called = counts.indices.filter(i => counts(i) > 0L)

              if (called.nonEmpty) {
                val chr = if (param(p, "prefix_chr").asBoolean && !f(0).startsWith("chr"))
                  "chr" + f(0) else f(0)

                // The start is written 0-based and the end as the VCF position. Every score is
                // "0".
                row(Vector(chr, (pos - 1L).toString, pos.toString,
                  called.map(alleles).mkString("/"), called.size.toString,
                  called.map(i => counts(i)).mkString(","),
                  called.map(_ => "0").mkString(",")).mkString("\t"))
              }
            }
          }

        // reshapes pgSnp rows with one or two alleles into separate allele columns
        case "divide_pg_snp" =>

          if (!line.isEmpty && !line.startsWith("#")) {
            val f = line.split("\t", -1)
            require(f.length >= 7, "pgSnp requires seven fields")
            val count = f(4).toInt
            require(count > 0, "allele count must be positive")

            // Rows with more than two alleles are dropped.
            if (count <= 2) {
              val a = f(3).split("/", -1).toVector
              val freq = f(5).split(",", -1).toVector
              val score = f(6).split(",", -1).toVector
              require(a.size == count && freq.size == count && score.size == count &&
                a.forall(_.nonEmpty), "pgSnp allele arrays must match count")
              freq.foreach(x => require(x.toLong >= 0L, "negative allele frequency"))
              score.foreach(x => require(java.lang.Double.isFinite(x.toDouble), "invalid allele score"))

              val ref = n("reference_column")
              require(ref <= f.length, "reference column missing")

              // A single-allele row takes its second allele from reference_column, or "N" when
              // that is 0, with frequency and score "0".
              val x = if (count == 2) Vector(a(1), freq(1), score(1))
                else Vector(if (ref == 0) "N" else f(ref - 1), "0", "0")

              // The output keeps the first three fields, then first-allele and second-allele
              // triples, then fields from the eighth on.
              row((f.take(3).toVector ++ Vector(a(0), freq(0), score(0)) ++ x ++ f.drop(7)).mkString("\t"))
            }
          }
      }
    }

    // Leftover buffered lines mean the input ended mid-record.
    if (operation == "split_paired_reads")
      require(fastq.isEmpty, "truncated four-line FASTQ record")

    // The last open interval has no following line to end it, so it is flushed here.
    if (operation == "pileup_interval")
      flushActivePileupInterval()
  }
}
