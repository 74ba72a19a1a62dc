/*
 * Parses paired FASTA or FASTQ streams into in-memory records and writes seqtk-style results
 * through emit, one line per call. runPair picks the path by operation: seqtk_mutfa reads
 * tab-separated mutation rows from the reference stream and applies them to FASTA records from
 * source; seqtk_mergepe interleaves FASTQ mates; any other operation merges two aligned FASTA
 * inputs base by base into ambiguity codes. Each parser caps input at 8388608 characters, counting
 * one extra per line for the newline, and at 100000 records, calling active() on every line.
 */
package xstream.galaxy

import scala.collection.mutable.{ArrayBuffer, LinkedHashMap}

/** Paired FASTA/FASTQ operators that correspond to seqtk commands. */
abstract class SequencePairs(op: String) extends PairedStreams(op) {
  /**
   * Mutfa output is FASTA as well, so only mergepe yields FASTQ.
   */
  override protected def format: String = if (operation == "seqtk_mergepe") "fastq" else "fasta"

  private case class Sequence(title: String, data: String, quality: Option[String] = None) {
    /**
     * The ID is the title up to the first whitespace, so "r1 sample" gives "r1". Duplicate checks
     * and pairing compare this ID, not the full title.
     */
    def id = title.takeWhile(!_.isWhitespace)
  }

  private def fasta(in: java.io.InputStream) = {
    val all = ArrayBuffer.empty[Sequence]
    var title = Option.empty[String]; val bases = new StringBuilder; var total = 0L
    // Adds the pending record only once a header has been seen. It runs at each new header and
    // once after the last line, so the final record is kept.
    def flush() = title.foreach { h =>
      require(all.size < 100000, "too many sequences")
      all += Sequence(h, bases.toString)
    }
    lines(in) { s =>
      active(); total += s.length + 1; require(total <= 8388608L, "FASTA buffer exceeded")
      if (s.startsWith(">")) {
        flush()
        require(s.drop(1).trim.nonEmpty, "missing FASTA title")
        title = Some(s.drop(1)); bases.setLength(0)
      } else if (s.nonEmpty) {
        // Sequence lines before any header are rejected. Lowercase bases pass because each
        // character is upper-cased before the lookup.
        require(title.nonEmpty && s.forall(c => Genetics.iupac.contains(c.toUpper)), "invalid FASTA sequence")
        bases.append(s)
      }
    }
    flush()
    require(all.map(_.id).distinct.size == all.size, "duplicate FASTA IDs")
    all.toVector
  }

  private def fastq(in: java.io.InputStream) = {
    val all = ArrayBuffer.empty[Sequence]; val fields = ArrayBuffer.empty[String]; var total = 0L
    lines(in) { s =>
      active(); total += s.length + 1; require(total <= 8388608L, "FASTQ buffer exceeded")
      fields += s
      // Records are exactly four lines with no wrapped sequence, and fields is cleared after each
      // one.
      if (fields.size == 4) {
        require(all.size < 100000 && fields(0).startsWith("@") &&
          fields(0).drop(1).trim.nonEmpty && fields(2).startsWith("+"), "invalid FASTQ structure")
        require(fields(1).nonEmpty && fields(1).forall(c => Genetics.iupac.contains(c.toUpper)) &&
          fields(1).length == fields(3).length && fields(3).forall(c => c >= '!' && c <= '~'),
          "invalid FASTQ sequence/quality")
        // The plus line may be bare or must repeat the header text after its first character.
        require(fields(2) == "+" || fields(2).drop(1) == fields(0).drop(1), "FASTQ plus header mismatch")
        all += Sequence(fields(0).drop(1), fields(1), Some(fields(3))); fields.clear()
      }
    }
    // Leftover fields mean the stream ended partway through a record.
    require(fields.isEmpty, "incomplete FASTQ record"); all.toVector
  }

  protected def runPair(reference: java.io.InputStream, source: java.io.InputStream, emit: String => Unit,
      p: com.fasterxml.jackson.databind.JsonNode): Unit = {
    def row(s: String) = emit(s + "\n")
    // Strips "/1" and then "/2", so "r7/1" and "r7/2" both become "r7".
    def baseId(s: String) = s.stripSuffix("/1").stripSuffix("/2")
    if (operation == "seqtk_mutfa") {
      val mutations = LinkedHashMap.empty[(String, Int), Char]; var total = 0L
      lines(reference) { s =>
        active(); if (s.nonEmpty && !s.startsWith("#")) {
          total += s.length + 64; require(total <= 8388608L && mutations.size < 100000,
            "mutation buffer exceeded")
          val f = s.split("\t", -1)
          require(f.length == 4 && f(0).nonEmpty && f(1).matches("[0-9]{1,10}") &&
            f(1).toLong >= 1 && f(1).toLong <= Int.MaxValue && f(3).length == 1 &&
            Genetics.iupac.contains(f(3).head.toUpper), "invalid mutation row")
          // Positions are 1-based in the input and stored 0-based, so "chr1 5 x G" gives the key
          // (chr1, 4). The third column is never read.
          val key = f(0) -> (f(1).toInt - 1); require(!mutations.contains(key), "duplicate mutation")
          mutations(key) = f(3).head
        }
      }
      val sequences = fasta(source); val grouped = mutations.toVector.groupBy(_._1._1)
      require(grouped.keySet.subsetOf(sequences.map(_.id).toSet), "unknown mutation sequence")
      sequences.foreach { s =>
        active(); val bases = s.data.toCharArray
        grouped.getOrElse(s.id, Vector()).foreach { case ((_, pos), b) =>
          require(pos < bases.length, "mutation outside sequence"); bases(pos) = b }
        row(">" + s.title); row(new String(bases))
      }
    } else {
      // The reference stream supplies the right mate and source the left, and pairs are matched by
      // position.
      val right = if (operation == "seqtk_mergepe") fastq(reference) else fasta(reference)
      val left  = if (operation == "seqtk_mergepe") fastq(source)    else fasta(source)
      require(left.size == right.size, "paired sequence counts differ")
      // Reverse IUPAC lookup: set of bases -> ambiguity code
      val codes = Genetics.iupac.filter(_._1 != 'U').map { case (c, bases) => bases.toSet -> c }
      left.zip(right).foreach { case (a, b) =>
        active()
        if (operation == "seqtk_mergepe") {
          require(baseId(a.id) == baseId(b.id), "mate names differ")
          Vector(a, b).foreach { s => row("@" + s.title); row(s.data); row("+"); row(s.quality.get) }
        } else {
          require(a.id == b.id && a.data.length == b.data.length, "FASTA IDs or lengths differ")
          val merged = new StringBuilder
          a.data.zip(b.data).zipWithIndex.foreach { case ((x, y), i) =>
            if ((i & 4095) == 0) active()
            // Both bases are expanded to their base sets and joined. The union must itself be a
            // key in codes, or the lookup fails.
            val bases = Genetics.iupac(x.toUpper).toSet ++ Genetics.iupac(y.toUpper).toSet
            val code = codes(bases)
            // The code stays upper case only when both inputs are upper case.
            merged.append(if (x.isUpper && y.isUpper) code else code.toLower)
          }
          // Only the ID is written, so any description after it is dropped.
          row(">" + a.id); row(merged.toString)
        }
      }
    }
  }
}
