/*
 * Reads one DNA FASTA record from each of two streams and runs a pairwise operation chosen by the
 * operation name: global or local affine-gap alignment, a difference listing built from the global
 * alignment, a suffix-prefix merge, or one of three word or window scans. runPair parses both
 * inputs with one, dispatches on the operation, and writes each output line through emit. The long
 * loops call active() as they go. Each phase checks a size budget with require before it allocates
 * or loops, so oversized input fails with IllegalArgumentException.
 */
package xstream.galaxy

import scala.collection.mutable
import com.fasterxml.jackson.databind.JsonNode

/** EMBOSS-style pair programs. Alignment matrices and exhaustive word inspections are explicitly capped before allocation/work. */
abstract class AlignmentScience(op: String)
    extends PairedStreams(op) {
  case class Aligned(a: String, b: String, score: Double, startA: Int, endA: Int, startB: Int, endB: Int)

  override protected def format: String =
    // Needle, water and merger write FASTA records; every other operation writes tab-separated
    // rows.
    if (Set("emboss_needle", "emboss_water", "emboss_merger").contains(operation)) "fasta" else "tsv"

  /**
   * Consumes the whole stream. A second header, an empty id, sequence before any header, or any
   * non-ACGT letter fails; blank lines are skipped. The id is the header text up to the first
   * whitespace, so ">chr1 sample" gives "chr1".
   */
  private def one(in: java.io.InputStream): (String, String) = {
    var id = Option.empty[String]
    val seq = new StringBuilder
    lines(in) { l =>
      active()
      if (l.startsWith(">")) {
        require(id.isEmpty && l.drop(1).trim.nonEmpty, "exactly one FASTA sequence required")
        id = Some(l.drop(1).takeWhile(!_.isWhitespace))
      } else if (l.nonEmpty) {
        require(id.nonEmpty && l.forall(c => "ACGTacgt".contains(c)), "unambiguous DNA required")
        // The sum is taken in Long so it cannot overflow, and it is checked before each line is
        // appended.
        require(seq.length.toLong + l.length <= 1000000L, "sequence exceeds 1000000 bases")
        seq.append(l.toUpperCase(java.util.Locale.ROOT))
      }
    }
    require(id.nonEmpty && seq.nonEmpty, "one nonempty FASTA required")
    (id.get, seq.toString)
  }

  /** Affine Gotoh dynamic programming. Matrix work is bounded at one million cells. */
  private def align(a: String, b: String, p: JsonNode, local: Boolean): Aligned = {
    def open = param(p, "gap_open").asInt
    def extend = param(p, "gap_extend").asInt
    def choose(v0: Double, v1: Double, v2: Double): (Double, Byte) =
      if (v0 >= v1 && v0 >= v2) (v0, 0.toByte) else if (v1 >= v2) (v1, 1.toByte) else (v2, 2.toByte)
    val width = b.length + 1
    val cells = (a.length + 1L) * width
    require(cells <= 1000000L, "alignment DP exceeds 1000000 cells")
    val size = cells.toInt
    // One score and one traceback array per state: 0 match, 1 gap in b, 2 gap in a.
    val scores = Array.fill(3)(Array.fill(size)(if (local) 0.0 else Double.NegativeInfinity))
    val trace = Array.fill(3)(new Array[Byte](size))
    scores(0)(0) = 0.0
    if (!local) {
      // On the global border, a run of i gaps costs open + (i - 1) * extend, for example -12 for
      // open 10, extend 1 and i 3. The first gap is traced back to state 0 and later ones to the
      // gap state itself.
      for (i <- 1 to a.length) { scores(1)(i * width) = -open - (i - 1).toDouble * extend; trace(1)(i * width) = if (i == 1) 0 else 1 }
      for (j <- 1 to b.length) { scores(2)(j) = -open - (j - 1).toDouble * extend; trace(2)(j) = if (j == 1) 0 else 2 }
    }
    var best = 0.0; var bi = 0; var bj = 0; var bs: Byte = 0
    var i = 1
    while (i <= a.length) {
      active()
      var j = 1
      while (j <= b.length) {
        val k = i * width + j; val d = k - width - 1; val up = k - width; val left = k - 1
        // choose breaks ties toward state 0, then 1. A gap state pays extend only when it
        // continues its own gap and pays open when it is entered from another state.
        val mc = choose(scores(0)(d), scores(1)(d), scores(2)(d)); val xc = choose(scores(0)(up) - open, scores(1)(up) - extend, scores(2)(up) - open); val yc = choose(scores(0)(left) - open, scores(1)(left) - open, scores(2)(left) - extend)
        val vals = Vector((mc._1 + (if (a(i - 1) == b(j - 1)) param(p, "match_score").asInt else param(p, "mismatch_score").asInt), mc._2), xc, yc)
        for (ti <- 0 until 3) {
          scores(ti)(k) = if (local) math.max(0.0, vals(ti)._1) else vals(ti)._1
          trace(ti)(k) = vals(ti)._2
          // The strict comparison keeps the first best cell in row-major order.
          if (local && scores(ti)(k) > best) { best = scores(ti)(k); bi = i; bj = j; bs = ti.toByte }
        }
        j += 1
      }
      i += 1
    }
    if (!local) {
      // A global alignment always ends at the bottom-right cell, in whichever state scores highest
      // there.
      bi = a.length; bj = b.length; val k = bi * width + bj; val c = choose(scores(0)(k), scores(1)(k), scores(2)(k)); best = c._1; bs = c._2
    }
    // Traceback is confined to the same already-bounded DP matrices; no recursive data structures are created.
    i = bi; var j = bj; var state = bs; val ra = new StringBuilder; val rb = new StringBuilder
    // Each trace entry holds the predecessor state. Local traceback stops at the first zero-score
    // cell, and global traceback stops only at the origin.
    while ((i > 0 || j > 0) && (!local || scores(state)(i * width + j) > 0)) {
      active()
      val pr = trace(state)(i * width + j)
      state match {
        case 0 => require(i > 0 && j > 0, "invalid match traceback"); ra.append(a(i - 1)); rb.append(b(j - 1)); i -= 1; j -= 1
        case 1 => require(i > 0, "invalid deletion traceback"); ra.append(a(i - 1)); rb.append('-'); i -= 1
        case 2 => require(j > 0, "invalid insertion traceback"); ra.append('-'); rb.append(b(j - 1)); j -= 1
      }
      state = pr
    }
    // After traceback, i and j sit just before the first aligned character, so i + 1 and j + 1 are
    // 1-based starts and bi and bj are the ends.
    Aligned(ra.reverse.toString, rb.reverse.toString, best, if (bi == 0) 0 else i + 1, bi, if (bj == 0) 0 else j + 1, bj)
  }

  protected def runPair(reference: java.io.InputStream, source: java.io.InputStream, emit: String => Unit, p: JsonNode): Unit = {
    def row(s: String): Unit = emit(s + "\n")
    // The source becomes a, the query row, and the reference becomes b.
    val (rightId, b) = one(reference); val (leftId, a) = one(source)
    if (Set("emboss_needle", "emboss_water", "emboss_diffseq").contains(operation)) {
      val r = align(a, b, p, operation == "emboss_water")
      if (operation == "emboss_diffseq") {
        row("reference_offset\tquery_offset\treference\tquery\ttype")
        // qa and rb count the non-gap characters already passed in each row, so a run is reported
        // at 0-based offsets.
        var qa = 0; var rb = 0
        var startQ = 0
        var startR = 0
        var kind = ""
        val qs = new StringBuilder
        val rs = new StringBuilder
        def flush(): Unit =
          if (kind.nonEmpty) {
            // An empty side is printed as "-".
            row(s"$startR\t$startQ\t${rs.toString match { case "" => "-"; case other => other }}\t${qs.toString match { case "" => "-"; case other => other }}\t$kind")
            qs.setLength(0)
            rs.setLength(0)
            kind = ""
          }
        // Consecutive columns of the same kind merge into one row. Query ACGT against reference
        // AGGT gives the single row "1 1 G C substitution".
        r.a.indices.foreach { i =>
          active()
          val k = (r.a(i), r.b(i)) match {
            case (x, y) if x == y => ""
            case ('-', _) => "deletion"
            case (_, '-') => "insertion"
            case _ => "substitution"
          }
          if (k != kind) {
            flush()
            if (k.nonEmpty) {
              kind = k
              startQ = qa
              startR = rb
            }
          }
          if (k.nonEmpty) {
            if (r.a(i) != '-') qs.append(r.a(i))
            if (r.b(i) != '-') rs.append(r.b(i))
          }
          if (r.a(i) != '-') qa += 1
          if (r.b(i) != '-') rb += 1
        }
        // Writes the run still pending at the end of the alignment.
        flush()
      } else {
        val score = String.format(java.util.Locale.ROOT, "%.6f", r.score)
        row(s">$leftId score=$score start=${r.startA} end=${r.endA}"); row(r.a)
        row(s">$rightId score=$score start=${r.startB} end=${r.endB}"); row(r.b)
      }
    }
    else if (operation == "emboss_merger") {
      // Linear KMP overlap scan over "b#a": the last prefix value is the longest suffix of a that starts b.
      val text = s"${b}#${a}"; val pi = new Array[Int](text.length)
      for (i <- 1 until text.length) {
        if ((i & 0xFFF) == 0) active()
        var j = pi(i - 1)
        while (j > 0 && text(i) != text(j)) j = pi(j - 1)
        if (text(i) == text(j)) j += 1
        pi(i) = j
      }
      val overlap = pi.last; require(overlap >= param(p, "minimum_overlap").asInt, "minimum suffix-prefix overlap absent")
      row(s">${leftId}_merged_$rightId")
      row(s"${a}${b.drop(overlap)}")
    } else {
      // hits is shared by whichever scan runs, so the 100001st row fails.
      var hits = 0; def hit(s: String): Unit = { hits += 1; require(hits <= 100000, "pair output exceeds 100000 matches"); row(s) }
      if (operation == "emboss_dottup") {
        // Positions in b are indexed by their k-letter word. Each word of a then emits one row per
        // matching b position, with both positions 1-based.
        val k = param(p, "word").asInt; require(a.length - k + 1 <= 100000 && b.length - k + 1 <= 100000, "word index exceeds 100000 positions")
        val idx = mutable.Map.empty[String, mutable.ArrayBuffer[Int]]
        for (j <- 0 to b.length - k) { active(); idx.getOrElseUpdate(b.substring(j, j + k), mutable.ArrayBuffer.empty) += j }
        for (i <- 0 to a.length - k) { active(); val w = a.substring(i, i + k); idx.getOrElse(w, mutable.ArrayBuffer.empty[Int]).foreach(j => hit(s"$leftId\t$rightId\t${i + 1}\t${j + 1}\t$w")) }
      } else if (operation == "emboss_dotmatcher") {
        // Each window scores +2 per identical position and -1 otherwise, so a window of 4 with 3
        // matches scores 5. The budget counts m * n * w character comparisons.
        val w = param(p, "window").asInt; val m = math.max(0, a.length - w + 1); val n = math.max(0, b.length - w + 1)
        require(m.toLong * n * w <= 64000000L, "dotmatcher comparison budget exceeded")
        for (i <- 0 until m) { active(); for (j <- 0 until n) {
          val s = (0 until w).iterator.map(k => if (a(i + k) == b(j + k)) 2 else -1).sum
          if (s >= param(p, "threshold").asInt) hit(s"$leftId\t$rightId\t${i + 1}\t${j + 1}\t$s") } }
      } else if (operation == "emboss_wordmatch") {
        // Every starting pair is visited, but only exact maximal runs are emitted.
        require(a.length.toLong * b.length <= 16000000L, "wordmatch start budget exceeded"); var ext = 0L
        // A start counts only where the previous diagonal pair differs, so each maximal run is
        // extended once; ext totals all extension steps.
        for (i <- 0 until a.length) { active(); for (j <- 0 until b.length if a(i) == b(j) && (i == 0 || j == 0 || a(i - 1) != b(j - 1))) {
          var l = 0
          while (i + l < a.length && j + l < b.length && a(i + l) == b(j + l)) { ext += 1; require(ext <= 64000000L, "wordmatch extension budget exceeded"); if ((ext & 0xFFF) == 0) active(); l += 1 }
          // Each row gives 1-based starts, the run length and the matched bases.
          if (l >= param(p, "minimum_length").asInt) hit(s"$leftId\t$rightId\t${i + 1}\t${j + 1}\t$l\t${a.substring(i, i + l)}") } }
      } else throw new IllegalArgumentException("unknown alignment operation")
    }
  }
}
