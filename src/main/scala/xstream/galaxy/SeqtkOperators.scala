/*
 * Streams FASTA or FASTQ text through a per-record handler that performs one seqtk-style operation
 * chosen by the operation name, and writes FASTA, FASTQ, BED or tab-separated rows through the
 * emit callback. `run` turns input lines into `Read` values and passes each to `accept`. FASTA
 * records are buffered until the next title or the end of input, and FASTQ records are checked in
 * groups of four lines. Sampling, pair dropping and quality checking keep state across records: a
 * reservoir, a pending read, and per-position count tables. The reservoir and the quality tables
 * are written only after all input has been read.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import java.io.InputStream
import java.util.Locale
import scala.jdk.CollectionConverters._

/** Seqtk wrappers. An integer seed makes sampling and random base resolution deterministic. */
abstract class SeqtkOperators(op: String) extends ExtendedOperator(op) {

  /**
   * Only trimfq, dropse and fqchk parse FASTQ (see `fastq` in `run`), so sample and randbase read
   * and write FASTA.
   */
  override protected def format =
    if (Set("seqtk_comp","seqtk_listhet","seqtk_hety","seqtk_fqchk")(operation)) "tsv" else
      if (operation == "seqtk_telo") "bed" else
        if (Set("seqtk_trimfq","seqtk_dropse")(operation)) "fastq" else "fasta"

  /**
   * For hety, starts must not exceed window, so that a positive starts gives `step = window /
   * starts` of at least 1 in `run`. For subseq, the regions are parsed here only so that malformed
   * ones fail before any input is read.
   */
  override protected def validate(p: JsonNode): Unit = {
    super.validate(p)
    if (operation == "seqtk_hety")
      require(param(p, "starts").asInt <= param(p, "window").asInt, "window starts exceed window size")
    if (operation == "seqtk_telo") {
      val m = param(p, "motif").asText
      require(m.nonEmpty && m.length <= 31 && m.forall("ACGTacgt".contains(_)), "motif requires 1..31 unambiguous DNA bases")
    }
    if (operation == "seqtk_subseq") regions(p)
  }

  /**
   * Each element must be "ID:start:end" with a zero-based start and an exclusive end. For example,
   * "chr1:0:10" gives ("chr1", 0, 10), which is later written as title "chr1:1-10". The split
   * limit of -1 keeps empty trailing fields, so "chr1:5:" has three parts and fails in toInt. An
   * ID containing ':' gives more than three parts and is rejected.
   */
  private def regions(p: JsonNode): Vector[(String, Int, Int)] =
    param(p, "regions").elements().asScala.map { v =>
      val x = v.asText.split(":", -1)
      require(x.length == 3 && x(0).nonEmpty, "region must be ID:start:end")
      val a = x(1).toInt; val z = x(2).toInt
      require(a >= 0 && z > a, "invalid region interval")
      (x(0), a, z)
    }.toVector

  protected def run(input: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    def intParam(k: String) = param(p, k).asInt
    def boolParam(k: String) = param(p, k).asBoolean
    def textParam(k: String) = param(p, k).asText
    def row(s: String): Unit = emit(s + "\n")
    // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
    def fmt(x: Double, d: Int = 1) = String.format(Locale.ROOT, s"%.${d}f", x)
    // `id` is the title up to its first whitespace. `write` emits the four-line FASTQ form when
    // quality is present, otherwise a two-line FASTA record with the sequence unwrapped.
    case class Read(title: String, seq: String, qual: Option[String] = None) {
      val id = title.takeWhile(!_.isWhitespace)
      def write(): Unit = {
        row((if (qual.nonEmpty) "@" else ">") + title)
        row(seq)
        qual.foreach { q => row("+"); row(q) }
      }
    }
    // Randbase and sample draw from this one generator in record order, so their output depends on
    // both the seed and the input order.
    val rng = new java.util.Random(intParam("seed").toLong)
    // `seen` counts records offered to the sampler, `budget` counts steps within the current
    // record, and `buffered` is the reservoir size in characters, charged 64 extra per read.
    var seen = 0L; var budget = 0L; var buffered = 0L
    val reservoir = scala.collection.mutable.ArrayBuffer.empty[Read]
    var pending = Option.empty[Read]
    // `quality` holds one array per read position of 94 counts indexed by Phred value (char minus
    // 33). `bases` holds one array per position of counts for A, C, G, T and everything else.
    val quality = scala.collection.mutable.ArrayBuffer.empty[Array[Long]]
    val bases = scala.collection.mutable.ArrayBuffer.empty[Array[Long]]
    if (operation == "seqtk_comp") row("#chr\tlength\t#A\t#C\t#G\t#T\t#2\t#3\t#4\t#CpG\t#tv\t#ts\t#CpG-ts")
    if (operation == "seqtk_listhet") row("#chr\tposition\tbase")
    val fastq = Set("seqtk_trimfq", "seqtk_dropse", "seqtk_fqchk")(operation)
    var block = Vector.empty[String]; var title = Option.empty[String]; val sequence = new java.lang.StringBuilder
    // Bounds the work spent on one record and reports activity every 4096 steps.
    def tick(): Unit = { budget += 1; require(budget <= 64000000L, "sequence comparison budget exceeded"); if ((budget & 0xfff) == 0) active() }
    // Does nothing before the first FASTA title has been seen.
    def flush(): Unit = title.foreach(t => accept(Read(t, sequence.toString)))
    def accept(r: Read): Unit = {
      // Resetting the budget here makes the step limit apply to each record separately.
      active(); budget = 0L
      require(r.title.nonEmpty && r.seq.nonEmpty && r.seq.forall(c => Genetics.iupac.contains(c.toUpper)), "nonempty nucleotide sequence and title required")
      val seqU = r.seq.toUpperCase(Locale.ROOT)
      operation match {
        case "seqtk_seq" =>
          if (seqU.length >= intParam("minimum_length") && (!boolParam("drop_ambiguous") || seqU.forall("ACGT".contains(_)))) {
            val out = if (boolParam("uppercase")) seqU else r.seq
            row(">" + (if (boolParam("drop_comments")) r.id else r.title))
            // For example, a width of 60 and 130 bases gives lines of 60, 60 and 10.
            if (intParam("line_width") == 0) row(out) else out.grouped(intParam("line_width")).foreach { x => active(); row(x) }
          }
        case "seqtk_randbase" =>
          val resolved = r.seq.map { c =>
            tick()
            val options = Genetics.iupac(c.toUpper)
            // Only codes that map to exactly two bases are resolved; other characters pass
            // through. Lowercase input yields a lowercase base.
            if (options.length == 2) {
              val x = options(rng.nextInt(2))
              if (c.isLower) x.toLower else x
            } else c
          }
          r.copy(seq = resolved).write()
        case "seqtk_trimfq" =>
          val q = r.qual.get
          var begin = 0; var end = q.length
          // Fixed clipping takes precedence over quality trimming. If left plus right exceeds the
          // length, begin is not below end and nothing is written.
          if (intParam("left") > 0 || intParam("right") > 0) { begin = intParam("left"); end = q.length - intParam("right") }
          else if (q.length > intParam("minimum_length")) {
            // Finds the maximum-scoring segment. Each base adds error_per_thousand/1000 minus its
            // error probability, with quality floored at 3. With 50 per thousand, a Q20 base adds
            // 0.05-0.01=+0.04 and a Q10 base adds 0.05-0.1=-0.05. The running score restarts after
            // it goes negative.
            var score = 0.0; var best = 0.0; var b = 0; var e = q.length; var start = 0
            for (i <- q.indices) {
              tick()
              val qv = math.max(3, q(i) - 33)
              score += intParam("error_per_thousand") / 1000.0 - math.pow(10, -qv / 10.0)
              if (score > best) { best = score; b = start; e = i + 1 }
              if (score < 0) { score = 0; start = i + 1 }
            }
            begin = b; end = e
            // A best score of 0 means no base scored positively, so the first minimum_length bases
            // are kept.
            if (best == 0) { begin = 0; end = intParam("minimum_length") }
            // A segment that is too short is replaced by the minimum_length window with the
            // highest quality sum. For example, with length 3 and qualities 10,30,30,30, the
            // window sums are 70 and then 90, so begin becomes 1.
            if (end - begin < intParam("minimum_length")) {
              val len = intParam("minimum_length"); var sum = q.take(len).map(_ - 33).sum; var highest = sum; begin = 0
              for (i <- len until q.length) { tick(); sum += q(i) - q(i - len); if (sum > highest) { highest = sum; begin = i - len + 1 } }
              end = begin + len
            }
          }
          if (begin < end) r.copy(seq = r.seq.substring(begin, end), qual = Some(q.substring(begin, end))).write()
        case "seqtk_fqchk" =>
          val positions = seqU.length; require(positions <= 10000, "QC limited to 10000 positions")
          while (quality.size < positions) { quality += Array.fill(94)(0L); bases += Array.fill(5)(0L) }
          // Subtracting 33 stays within 0..93 because the FASTQ check restricts quality characters
          // to '!'..'~'.
          for (i <- seqU.indices) { tick(); quality(i)(r.qual.get(i) - 33) += 1; val j = "ACGT".indexOf(seqU(i)); bases(i)(if (j < 0) 4 else j) += 1 }
        case "seqtk_cutN" =>
          // `k` is the start of the next piece to output, and `search` is where the scan for N
          // resumes.
          var k = 0; var search = 0
          var continue = true
          while (continue) {
            var found = Option.empty[(Int, Int)]
            while (search < seqU.length && found.isEmpty) {
              tick()
              if (seqU(search) == 'N') {
                var score = 0L; var best = -1L; var end = search
                var i = search
                // From an N, the scan extends right, scoring +1 per N and -penalty per other base
                // while the score stays nonnegative, and keeps the best end. It then extends left
                // from that end in the same way to find the start. With penalty 2 and "ACNNNGT",
                // the tract found is [2,5).
                while (i < seqU.length && score >= 0) { tick(); score += (if (seqU(i) == 'N') 1 else -intParam("penalty")).toLong; if (score > best) { best = score; end = i }; i += 1 }
                score = 0; best = -1; var start = end; i = end
                while (i >= 0 && score >= 0) { tick(); score += (if (seqU(i) == 'N') 1 else -intParam("penalty")).toLong; if (score > best) { best = score; start = i }; i -= 1 }
                search = end + 1
                if (end + 1 - start >= intParam("minimum_tract")) found = Some((start, end + 1))
              } else search += 1
            }
            found match {
              // Piece titles use 1-based inclusive coordinates. The example above gives "id:1-2"
              // (AC) and "id:6-7" (GT).
              case Some((a, z)) => { if (a > k) r.copy(title = s"${r.id}:${k + 1}-$a", seq = r.seq.substring(k, a)).write(); k = z; search = z }
              case None => { if (k < seqU.length) r.copy(title = s"${r.id}:${k + 1}-${seqU.length}", seq = r.seq.substring(k)).write(); continue = false }
            }
          }
        case "seqtk_comp" =>
          // Slots 0-3 count A, C, G and T. A code with x options goes to slot x+2, so slots 4-6
          // count 2-, 3- and 4-base codes. Slots 7-10 count CpG, transversion, transition (R or Y)
          // and CpG transition.
          val c = Array.fill(11)(0L)
          for (i <- seqU.indices) {
            tick()
            val ch = seqU(i)
            val options = Genetics.iupac(ch)
            val x = options.length
            if (x == 1) c("ACGT".indexOf(options.head)) += 1 else c(x + 2) += 1
            if ("RY".contains(ch)) c(9) += 1 else if (x == 2) c(8) += 1
            // Both bases of a C/Y followed by G/R are counted as CpG.
            val cpg = ("CY".contains(ch) && i + 1 < seqU.length && "GR".contains(seqU(i + 1))) || ("GR".contains(ch) && i > 0 && "CY".contains(seqU(i - 1)))
            if (cpg) { c(7) += 1; if ("RY".contains(ch)) c(10) += 1 }
          }
          row((Vector(r.id, seqU.length.toString) ++ c.map(_.toString)).mkString("\t"))
        case "seqtk_hety" =>
          // Window ends advance to multiples of step, and each row counts the win bases before its
          // end. With win 100, starts 2 and length 230, the rows are 0-100, 100-150, 150-200 and
          // 200-230. The counts come from 0-100, 50-150, 100-200 and 200-230.
          val win = intParam("window"); val step = win / intParam("starts"); var next = 0; var i = math.min(win, seqU.length)
          while (i <= seqU.length) {
            val start = if (i == seqU.length && seqU.length >= win) math.max(i - win, next) else math.max(0, i - win)
            var callable = 0L; var het = 0L
            for (j <- start until i) {
              tick()
              // With mask_lowercase, lowercase bases are treated as four-way and so are not
              // callable. Callable means unambiguous or two-way.
              val size = if (boolParam("mask_lowercase") && r.seq(j).isLower) 4 else Genetics.iupac(seqU(j)).length
              if (size <= 2) { callable += 1; if (size == 2) het += 1 }
            }
            if (callable > 0) row(s"${r.id}\t$next\t$i\t${fmt(het.toDouble / callable * win, 2)}\t$callable\t$het")
            next = i; if (i == seqU.length) i = seqU.length + 1 else i = math.min(seqU.length, (i / step + 1) * step)
          }
        // Regions are re-parsed for each record and matched to it by id; an end past the sequence
        // fails.
        case "seqtk_subseq" => regions(p).filter(_._1 == r.id).foreach { case (_, a, z) => require(z <= seqU.length, "region outside sequence"); r.copy(title = s"${r.id}:${a + 1}-$z", seq = r.seq.substring(a, z)).write() }
        // Positions are 1-based, and the base is printed in its original case.
        case "seqtk_listhet" => for (i <- r.seq.indices) { tick(); if (Genetics.iupac(seqU(i)).length == 2) row(s"${r.id}\t${i + 1}\t${r.seq(i)}") }
        case "seqtk_telo" =>
          val motif = textParam("motif").toUpperCase(Locale.ROOT)
          // Any k-mer equal to a rotation of the motif counts as a hit, so "TTAGGG" matches six
          // words.
          val rotations = motif.indices.map(i => motif.drop(i) + motif.take(i)).toSet
          val len = motif.length
          // Scans from one end, scoring +1 per hit and -penalty per miss once len bases have been
          // seen. It stops when the score falls more than max_drop below the best, or when it
          // reaches `stop`. The reverse scan compares reverse complements. `at` stays -1 if the
          // score never rises above 0.
          def scan(reverse: Boolean, stop: Int): (Long, Int) = {
            var score = 0L; var best = 0L; var at = -1; var offset = 0; var continue = true
            while (offset < seqU.length - stop && continue) {
              tick()
              val i = if (reverse) seqU.length - 1 - offset else offset
              val hit = offset + 1 >= len && {
                val word = if (reverse) seqU.substring(i, i + len).reverse.map(c => Genetics.complement(c)) else seqU.substring(i - len + 1, i + 1)
                rotations(word)
              }
              if (offset + 1 >= len) score += (if (hit) 1 else -intParam("penalty"))
              if (score > best) { best = score; at = i } else if (best - score > intParam("max_drop")) continue = false
              offset += 1
            }; (best, at)
          }
          val left = scan(false, 0); var i = 0
          if (left._1 >= intParam("minimum_score")) { row(s"${r.id}\t0\t${left._2 + 1}\t${seqU.length}"); i = left._2 + 1 }
          // `stop` keeps the right-end scan out of the bases already claimed by the left end.
          val right = scan(true, i)
          if (right._1 >= intParam("minimum_score")) row(s"${r.id}\t${right._2}\t${seqU.length}\t${seqU.length}")
        case "seqtk_sample" =>
          seen += 1
          // Reservoir sampling: the first count records fill the slots, and record n then replaces
          // slot floor(u*n) when that is below count. For example, with count 2 the third record
          // is kept when the draw gives 0 or 1.
          val at = if (seen <= intParam("count")) seen - 1 else (rng.nextDouble * seen).toLong
          if (at < intParam("count")) {
            val chars = r.title.length.toLong + r.seq.length + 64
            // The replaced read's charge is removed so that `buffered` reflects only the reads
            // currently held.
            if (at < reservoir.size) { buffered -= reservoir(at.toInt).title.length.toLong + reservoir(at.toInt).seq.length + 64; reservoir(at.toInt) = r } else reservoir += r
            buffered += chars; require(buffered <= 8L * 1024 * 1024, "reservoir exceeds 8 MiB characters")
          }
        case "seqtk_dropse" =>
          // Consecutive reads pair up when their ids have equal length and match after a "/digit"
          // suffix is removed, for example "r1/1" and "r1/2". A read that does not pair with the
          // next one is never written.
          def stripSuffix(id: String) = if (id.length > 2 && id(id.length - 2) == '/' && id.last.isDigit) id.dropRight(2) else id
          pending match {
            case None => pending = Some(r)
            case Some(a) if a.id.length == r.id.length && stripSuffix(a.id) == stripSuffix(r.id) => { a.write(); r.write(); pending = None }
            case Some(_) => pending = Some(r)
          }
        case _ => throw new IllegalArgumentException("unsupported seqtk adapter")
      }
    }
    lines(input)(s => if (fastq) { block :+= s
      if (block.size == 4) {
        // Records must be exactly four lines, without wrapping. The '+' line is either bare or
        // repeats the title.
        require(block(0).startsWith("@") && block(0).length > 1 && block(2).startsWith("+") && (block(2) == "+" || block(2).drop(1) == block(0).drop(1)), "invalid FASTQ titles")
        require(block(1).length == block(3).length && block(3).forall(c => c >= '!' && c <= '~'), "invalid FASTQ quality")
        accept(Read(block(0).drop(1), block(1), Some(block(3)))); block = Vector.empty
      }
    } else if (s.startsWith(">")) { flush(); title = Some(s.drop(1)); sequence.setLength(0) }
    else if (s.nonEmpty) { require(title.nonEmpty, "sequence before FASTA title"); val x = s.filterNot(_.isWhitespace); require(sequence.length.toLong + x.length <= 8L * 1024 * 1024, "sequence exceeds 8 MiB characters"); sequence.append(x) })
    // Leftover FASTQ lines mean the input ended partway through a record.
    require(block.isEmpty, "truncated FASTQ record")
    if (!fastq) flush()
    // Sampled reads are written in slot order, which is not necessarily their input order.
    if (operation == "seqtk_sample") reservoir.foreach { r => active(); r.write() }
    if (operation == "seqtk_fqchk") {
      row("POS\t#bases\t%A\t%C\t%G\t%T\t%N\tavgQ\terrQ\t%low\t%high")
      val h = Array.fill(94)(0L); val c = Array.fill(5)(0L)
      // The ALL row sums the per-position tables, so it covers every base of every read.
      for (i <- quality.indices) { for (j <- quality(i).indices) h(j) += quality(i)(j); for (j <- bases(i).indices) c(j) += bases(i)(j) }
      def report(label: String, h: Array[Long], c: Array[Long]): Unit = { active(); val total = h.sum; if (total > 0) {
        val mean = h.indices.map(i => i.toDouble * h(i)).sum / total
        // Average error probability is converted back to Phred, with Q0-3 counted as probability
        // 0.5; all Q20 bases give 20.0. `low` is the percentage of bases with quality below
        // quality_threshold.
        val error = -10 * math.log10(h.indices.map(i => h(i) * (if (i <= 3) 0.5 else math.pow(10, -i / 10.0))).sum / total)
        val low = h.take(intParam("quality_threshold")).sum * 100.0 / total
        row((Vector(label, total.toString) ++ c.map(x => fmt(x * 100.0 / total)) ++ Vector(fmt(mean), fmt(error), fmt(low), fmt(100 - low))).mkString("\t"))
      }}
      report("ALL", h, c); quality.indices.foreach(i => report((i + 1).toString, quality(i), bases(i)))
    }
  }
}
