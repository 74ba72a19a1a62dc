/*
 * Applies one EMBOSS-style edit, chosen by the operation name, to a stream of FASTA records and
 * emits either FASTA records or tab-separated rows. validate checks operation-specific parameters
 * before any input is read. run collects each record's header and residue lines and passes the
 * finished record to accept when the next header or the end of input arrives. accept dispatches on
 * the operation and writes through output or row. The record ordinal, the nthseq selection flag
 * and the shuffle generator are shared across all records of one run, and every size limit is a
 * require, so breaching one throws IllegalArgumentException.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import java.io.InputStream
import java.util.Locale
import scala.jdk.CollectionConverters.*

/** Deterministic FASTA/text helpers for EMBOSS-style sequence operations. */
abstract class SequenceEdits(op: String) extends ExtendedOperator(op):
  /**
   * The five listed operations write tab-separated rows; every other operation writes FASTA.
   */
  override protected def format: String =
    if Set("emboss_checktrans","emboss_textsearch","emboss_fuzzpro","emboss_compseq","emboss_freak").contains(operation)
    then "tsv" else "fasta"

  /**
   * Turns each 1-based inclusive "start-end" string into a 0-based half-open pair for substring,
   * so "3-5" becomes (2,5); an empty list, a malformed entry, start 0 or end before start fails.
   */
  private def regions(p: JsonNode) =
    val values = param(p, "regions").elements.asScala.map(_.asText).toVector
    require(values.nonEmpty, "regions required")
    values.map { s =>
      require(s.matches("[0-9]{1,7}-[0-9]{1,7}"), "regions must be start-end")
      val v = s.split("-").map(_.toInt)
      require(v(0) >= 1 && v(1) >= v(0) && v(1) <= 8_388_608, "invalid coordinate range")
      (v(0) - 1, v(1))
    }

  override protected def validate(p: JsonNode) =
    def textParam(k: String) = param(p, k).asText
    super.validate(p)
    // The parsed regions are discarded here; run parses them again for each record.
    if Set("emboss_extractseq", "emboss_maskseq").contains(operation) then regions(p)
    if operation == "emboss_cutseq" then
      require(param(p, "end").asInt >= param(p, "start").asInt, "end before start")
    if operation == "emboss_splitter" then
      require(param(p, "overlap").asInt < param(p, "size").asInt, "overlap must be smaller than window")
    if operation == "emboss_biosed" then
      require(textParam("target").nonEmpty &&
        Vector(textParam("target"), textParam("replacement")).forall(_.forall(c => c.isLetter || c == '*' || c == '-' || c == '.')),
        "invalid sequence motif")
    if operation == "emboss_textsearch" then require(textParam("pattern").nonEmpty, "pattern required")
    if operation == "emboss_descseq" then require(!textParam("description").contains('\t'), "description cannot contain tabs")
    if operation == "emboss_fuzzpro" then require(
      textParam("pattern").nonEmpty && textParam("pattern").length <= 128 &&
      textParam("pattern").toUpperCase(Locale.ROOT).forall(c => "ACDEFGHIKLMNPQRSTVWYX".contains(c)) &&
      param(p, "mismatches").asInt <= textParam("pattern").length, "invalid protein motif")
    if operation == "emboss_freak" then
      val residues = textParam("residues")
      // distinct == residues rejects repeated residues.
      require(residues.nonEmpty && residues.forall("ACGT".contains(_)) && residues.distinct == residues, "unique uppercase ACGT residues required")

  protected def run(input: InputStream, emit: String => Unit, p: JsonNode) =
    var title: Option[String] = None
    val sequence = new java.lang.StringBuilder
    var ordinal = 0
    var selected = false
    // Seed 0 is only a placeholder, since other operations never draw from the generator.
    val rng = new java.util.Random(if operation == "emboss_shuffleseq" then param(p, "seed").asInt else 0)
    def row(s: String) = emit(s + "\n")
    def textParam(k: String) = param(p, k).asText
    def intParam(k: String) = param(p, k).asInt
    def flagParam(k: String) = param(p, k).asBoolean
    def fmt(v: Double) = String.format(Locale.ROOT, "%.6f", v)
    def output(title: String, seq: String) =
      require(seq.length <= 8_388_608, "output sequence exceeds 8 MiB characters")
      row(">" + title)
      row(seq)
    // Only some operations call this IUPAC check; the rest accept any residue that passed line
    // validation.
    def dna(s: String) = require(s.forall(c => Genetics.iupac.contains(c.toUpper)), "nucleotide sequence required")
    // Skips frame characters, then maps each whole codon through Genetics.codons, using 'X' for
    // unknown codons and dropping a trailing partial codon; "ATGAA" in frame 0 yields one residue.
    def translate(s: String, frame: Int) =
      s.drop(frame).grouped(3).filter(_.length == 3).map(c => Genetics.codons.getOrElse(c, 'X')).mkString
    val headings = Map(
      "emboss_checktrans" -> "sequence\tlength\tstop_count\tlast_stop",
      "emboss_fuzzpro" -> "sequence\tstart\tend\tmismatches\tmatch",
      "emboss_compseq" -> "sequence\tword\tcount\tfraction",
      "emboss_freak" -> "sequence\tstart\tend\tfraction")
    // The heading is written before any record, so a tabular operation with empty input still
    // emits it.
    headings.get(operation).foreach(row)
    // Counts the record, caps the run at 100,000 records, takes the header up to its first
    // whitespace as the id, and dispatches on the operation.
    def accept(h: String, seq: String) =
      active(); ordinal += 1
      require(ordinal <= 100_000, "sequence record limit exceeded")
      val id = h.takeWhile(!_.isWhitespace)
      val upper = seq.toUpperCase(Locale.ROOT)
      operation match
        // The first skip records are dropped and later ones are copied unchanged.
        case "emboss_skipseq" if ordinal > intParam("skip") => output(h, seq)
        case "emboss_skipseq" =>
        case "emboss_textsearch" =>
          val found = if flagParam("ignore_case") then
            h.toUpperCase(Locale.ROOT).contains(textParam("pattern").toUpperCase(Locale.ROOT))
          else h.contains(textParam("pattern"))
          // Only the header is searched; the row is the id followed by the rest of the header.
          if found then row(id + "\t" + h.drop(id.length).trim)
        case "emboss_transeq" =>
          dna(seq)
          val forward = upper.replace('U', 'T')
          // The reverse strand is the reverse complement of the U-to-T forward strand, and its
          // three frames are labelled _-1 to _-3.
          val reverse = forward.reverse.map(Genetics.complement(_))
          for (sq, strand) <- Vector(forward, reverse).zipWithIndex; frame <- 0 until 3 do
            active()
            output(id + "_" + (if strand == 0 then (frame + 1).toString else "-" + (frame + 1)), translate(sq, frame))
        case "emboss_trimest" =>
          dna(seq)
          // end is the index after the last non-A character; for "ACGAAAA" with minimum_tail 3,
          // end is 3 and the 4-base tail is cut to "ACG", and an all-A sequence becomes empty.
          val end = seq.lastIndexWhere(c => c != 'A' && c != 'a') + 1
          output(h, if seq.length - end >= intParam("minimum_tail") then seq.take(end) else seq)
        case "emboss_trimseq" =>
          dna(seq)
          // An all-N sequence makes indexWhere return -1, which the next line turns into an empty
          // sequence.
          val start = if flagParam("left") then seq.indexWhere(c => c != 'N' && c != 'n') else 0
          val end = if flagParam("right") then seq.lastIndexWhere(c => c != 'N' && c != 'n') + 1 else seq.length
          output(h, if start < 0 || end <= start then "" else seq.substring(start, end))
        case "emboss_biosed" =>
          val target = textParam("target").toUpperCase(Locale.ROOT); val repl = textParam("replacement")
          // The target is matched case-insensitively against upper, matches do not overlap, and
          // the replacement is inserted verbatim while other characters keep their case.
          val out = new java.lang.StringBuilder; var at = 0; var next = upper.indexOf(target, at)
          while next >= 0 do
            active(); require(out.length.toLong + next - at + repl.length <= 8_388_608L, "replacement expansion exceeded")
            out.append(seq, at, next).append(repl); at = next + target.length; next = upper.indexOf(target, at)
          require(out.length.toLong + seq.length - at <= 8_388_608L, "replacement expansion exceeded")
          out.append(seq, at, seq.length); output(h, out.toString)
        case "emboss_cutseq" =>
          require(intParam("end") <= seq.length, "cut outside sequence")
          // Removes the 1-based inclusive span, so start 2 and end 4 turn "ABCDEF" into "AEF".
          output(h, seq.take(intParam("start") - 1) + seq.drop(intParam("end")))
        case "emboss_getorf" =>
          dna(seq); val forward = upper.replace('U', 'T'); var number = 0
          for frame <- 0 until 3 do
            val aa = translate(forward, frame); var start = 0
            // The loop runs to aa.length so a final stretch with no closing stop is still
            // reported; only the forward strand is searched, and number counts across all three
            // frames.
            for i <- 0 to aa.length do
              if (i & 0xfff) == 0 then active()
              if i == aa.length || aa(i) == '*' then
                if i - start >= intParam("minimum_amino_acids") then
                  number += 1; require(number <= 100_000, "too many ORFs")
                  // Coordinates are 1-based nucleotides excluding the stop, so frame index 1 with
                  // start 0 and i 4 gives start=2 end=13, four codons.
                  output(s"${id}_orf_$number frame=${frame + 1} start=${frame + start * 3 + 1} end=${frame + i * 3}", aa.substring(start, i))
                start = i + 1
        // last_stop is the 1-based position of the final '*', or 0 when there is none.
        case "emboss_checktrans" => row(id + "\t" + seq.length + "\t" + seq.count(_ == '*') + "\t" + (seq.lastIndexOf('*') + 1))
        case "emboss_fuzzpro" =>
          val pattern = textParam("pattern").toUpperCase(Locale.ROOT); var hits = 0
          require(seq.length.toLong * pattern.length <= 64_000_000L, "motif comparison budget exceeded")
          for i <- 0 to upper.length - pattern.length do
            if (i & 0xfff) == 0 then active()
            // An X in the pattern matches any residue; if the sequence is shorter than the pattern
            // the range is empty, and the reported match keeps the input's case.
            val mismatches = pattern.indices.count(j => pattern(j) != 'X' && pattern(j) != upper(i + j))
            if mismatches <= intParam("mismatches") then
              hits += 1; require(hits <= 100_000, "motif output budget exceeded")
              row(id + "\t" + (i + 1) + "\t" + (i + pattern.length) + "\t" + mismatches + "\t" + seq.substring(i, i + pattern.length))
        case "emboss_notseq" if param(p, "exclude").elements.asScala.exists(_.asText == id) =>
        case "emboss_notseq" => output(h, seq)
        // Only the record whose 1-based ordinal equals number is written, and selected records
        // that it was found.
        case "emboss_nthseq" if ordinal == intParam("number") => selected = true; output(h, seq)
        case "emboss_nthseq" =>
        case "emboss_degapseq" => output(h, seq.filterNot(c => c == '-' || c == '.'))
        case "emboss_extractseq" =>
          // Regions are joined in the order given, so they may overlap or repeat.
          val ranges = regions(p); require(ranges.forall((_, b) => b <= seq.length) && ranges.map((a,b) => (b-a).toLong).sum <= 8_388_608L, "extracted region outside sequence or budget"); output(h, ranges.map((a, b) => seq.substring(a, b)).mkString)
        case "emboss_maskseq" =>
          val ranges = regions(p); require(ranges.forall((_, b) => b <= seq.length), "mask outside sequence")
          // Sweep over region boundaries: +1 opens a region, -1 closes it; covered positions are masked
          val counts = ranges.flatMap((a, b) => Vector(a -> 1, b -> -1)).groupMapReduce(_._1)(_._2)(_ + _).toVector.sortBy(_._1)
          val out = seq.toCharArray; var count = 0; var from = 0
          // Deltas at the same position are summed first, so (0,3),(3,6) leaves the count at 1 at
          // position 3 and masks 0 through 5 without a gap.
          for (at, d) <- counts do
            active()
            if count > 0 then for i <- from until at do
              if (i & 0xfff) == 0 then active()
              out(i) = if flagParam("lowercase") then out(i).toLower else 'N'
            count += d; from = at
          output(h, new String(out))
        case "emboss_compseq" =>
          dna(seq); val counts = scala.collection.mutable.Map.empty[String, Long]; var total = 0L
          for i <- 0 to upper.length - intParam("word") do
            if (i & 0xfff) == 0 then active()
            // Overlapping words containing anything besides ACGT are skipped, and fractions divide
            // by the ACGT word total, so a record with no valid words emits nothing.
            val word = upper.substring(i, i + intParam("word")); if word.forall("ACGT".contains(_)) then { counts(word) = counts.getOrElse(word, 0L) + 1; total += 1 }
          for (w, c) <- counts.toVector.sortBy(_._1) do { active(); row(id + "\t" + w + "\t" + c + "\t" + fmt(c.toDouble / total)) }
        case "emboss_shuffleseq" =>
          require((seq.length.toLong + h.length + 64L) * intParam("copies") <= 16_777_216L, "shuffle output budget exceeded")
          for copy <- 1 to intParam("copies") do
            active(); val out = seq.toCharArray
            var i = out.length - 1
            // This is a Fisher-Yates shuffle; because one generator serves the whole run, the
            // output depends on both the seed and the record order.
            while i > 0 do { if (i & 0xfff) == 0 then active(); val j = rng.nextInt(i + 1); val t = out(i); out(i) = out(j); out(j) = t; i -= 1 }
            output(id + "_shuffle_" + copy, new String(out))
        case "emboss_freak" =>
          dna(seq); var frequency = 0; var i = 0; val width = intParam("window")
          if upper.length >= width then
            frequency = upper.take(width).count(textParam("residues").contains(_))
            var previous = 0; var windows = 0
            // When step is smaller than the window, the count is updated incrementally; with
            // residues "GC", window 4 and step 2 on "ACGTGC", the first window scores 0.5 and the
            // second scores 0.75.
            while i.toLong + width <= upper.length do
              active()
              if i > previous then
                if i - previous < width then for k <- previous until i do
                  frequency -= (if textParam("residues").contains(upper(k)) then 1 else 0)
                  frequency += (if textParam("residues").contains(upper(k + width)) then 1 else 0)
                else frequency = upper.substring(i, i + width).count(textParam("residues").contains(_))
              windows += 1; require(windows <= 100_000, "window output budget exceeded")
              row(id + "\t" + (i + 1) + "\t" + (i + width) + "\t" + fmt(frequency.toDouble / width)); previous = i; i += intParam("step")
        case "emboss_descseq" =>
          val desc = h.drop(id.length).trim
          val merged = if flagParam("append") then Vector(desc, textParam("description")).filter(_.nonEmpty).mkString(" ") else textParam("description")
          output(id + (if merged.nonEmpty then " " + merged else ""), seq)
        case "emboss_splitter" =>
          val step = intParam("size") - intParam("overlap")
          // This is a ceiling division that bounds the window count; with length 10, size 4 and
          // overlap 1 the windows are 1-4, 4-7 and 7-10, and the loop stops once a window reaches
          // the end.
          val windows = if seq.isEmpty then 0L else (seq.length.toLong + step - 1L) / step
          require(windows <= 100_000L && windows * (intParam("size").toLong + id.length + 64L) <= 16_777_216L, "split output budget exceeded")
          var at = 0
          while at < seq.length do
            active(); val end = math.min(seq.length.toLong, at.toLong + intParam("size")).toInt
            output(s"${id}_${at + 1}-$end", seq.substring(at, end))
            at = if end == seq.length then seq.length else at + step
        case _ => throw IllegalArgumentException("unknown sequence edit")
    // Sends the buffered record to accept, doing nothing before the first header.
    def flush() = title.foreach(h => accept(h, sequence.toString))
    lines(input) { s =>
      active()
      if s.startsWith(">") then
        // The previous record must be flushed before the title and buffer are replaced; tabs are
        // refused because ids and headers end up in tab-separated output.
        flush(); require(s.drop(1).trim.nonEmpty && !s.drop(1).contains('\t'), "valid FASTA header required")
        title = Some(s.drop(1)); sequence.setLength(0)
      else if s.nonEmpty then
        // Blank lines are ignored, but residue lines before any header, or lines with characters
        // other than letters, '*', '-' and '.', are rejected.
        require(title.nonEmpty && s.forall(c => c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '*' || c == '-' || c == '.'), "invalid FASTA sequence")
        require(sequence.length.toLong + s.length <= 8_388_608L, "sequence exceeds 8 MiB characters")
        sequence.append(s)
    }
    flush()
    // This can only be checked once all input has been read.
    if operation == "emboss_nthseq" then require(selected, "requested sequence ordinal absent")
