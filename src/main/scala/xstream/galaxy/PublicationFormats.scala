/*
 * Converts line-based genomic text (FASTA, WindowMasker intervals, BED, GFF and two-column length
 * tables) into the output chosen by the operation string, mostly Circos karyotype, tile and text
 * tracks. run passes each input line through lines and dispatches it on operation. FASTA records
 * build up in header and sequence until the next title or the end of input. GFF3 rows are held in
 * records and chroms and sorted once reading ends, and feature counts are printed after the loop.
 * Every check uses require, so bad input stops the run with an IllegalArgumentException.
 */
package xstream.galaxy
import com.fasterxml.jackson.databind.JsonNode

// Implementations of the named Galaxy formatting behaviors
abstract class PublicationFormats(op: String) extends ExtendedOperator(op):
  /**
   * The FASTA, GFF and BED producers report their own format, and every other operation, including
   * the Circos and count outputs, reports tsv.
   */
  override protected def format = operation match
    case "remove_terminal_stop_codons" => "fasta"
    case "resize_coordinate_window" => "gff"
    case "windowmasker_to_bed" => "bed"
    case _ => "tsv"

  protected def run(input: java.io.InputStream, emit: String => Unit, p: JsonNode): Unit =
    // State shared by the whole run: index numbers karyotype colors and wm_ names, count tallies
    // GFF features, ids rejects repeated IDs, and chars with records limits the GFF3 sort buffer.
    var index, count = 0L
    var chrom = ""
    var header = Option.empty[String]
    val sequence = new java.lang.StringBuilder
    val ids = collection.mutable.HashSet.empty[String]
    val records = collection.mutable.ArrayBuffer.empty[Array[String]]
    val chroms = collection.mutable.LinkedHashSet.empty[String]
    var chars = 0L
    def text(k: String) = param(p, k).asText(); def int(k: String) = param(p, k).asInt().toLong; def bool(k: String) = param(p, k).asBoolean()
    // token accepts only values Circos can read unescaped, with no whitespace, comma or equals
    // sign, and returns them unchanged so it can wrap output fields.
    def row(s: String) = emit(s + "\n"); def token(s: String) = { require(s.nonEmpty && !s.exists(c => c.isWhitespace || c == ',' || c == '='), "invalid unescaped Circos token"); s }
    // Requires start to be at least min (1 for GFF, 0 for BED) and end to be neither before start
    // nor above Int.MaxValue.
    def range(f: Array[String], start: Int, end: Int, min: Long) = { val a = f(start).toLong; val z = f(end).toLong; require(a >= min && z >= a && z <= Int.MaxValue, "invalid interval coordinates") }
    // The split limit of -1 keeps trailing empty columns, so they count toward the nine fields.
    def gff(s: String) = { val f = s.split("\t", -1); require(f.length == 9 && f(0).nonEmpty && f(2).nonEmpty, "nine-column GFF required"); range(f, 3, 4, 1); require(Set("+", "-", ".", "?")(f(6)), "invalid GFF strand"); f }
    def fastaRecord(title: String) =
      // The record ID is the title up to its first whitespace.
      active(); val id = title.takeWhile(!_.isWhitespace); val seq = sequence.toString
      operation match
        // Each karyotype line spans 0 to the sequence length, and its color comes from the running
        // index, so the third record gets chr2color.
        case "circos_karyotype_fasta" => require(ids.size < 100000 && ids.add(id), "duplicate or excessive FASTA IDs"); token(id); row(s"chr\t-\t$id\t$id\t0\t${seq.length}\tchr${index}color"); index += 1
        case _ =>
          // RNA is folded into DNA before the IUPAC check, so augu becomes ATGT.
          val dna = seq.toUpperCase(java.util.Locale.ROOT).replace('U', 'T')
          require(dna.forall(Genetics.iupac.contains), "invalid nucleotide")
          var end = dna.length
          val stops = Set("TAA", "TAG", "TGA")
          // This repeatedly strips trailing frame-0 stop codons, so ATGTAATAG becomes ATG, and
          // ATGCTAA, whose length is not a multiple of three, keeps its end.
          while end >= 3 && end % 3 == 0 && stops(dna.substring(end - 3, end)) do { active(); end -= 3 }
          // With check_internal the trimmed sequence is read in frame 0, and a final partial codon
          // is shorter than three so it never matches a stop.
          val clean = dna.substring(0, end); if bool("check_internal") then clean.grouped(3).foreach(c => require(!stops(c), "internal stop codon"))
          row(s">$title"); row(clean)
    // Flushes the pending record, and does nothing before the first title.
    def fasta = header.foreach(fastaRecord)
    def bed(s: String) =
      // Six or more columns mean name, score and strand are present.
      val f = s.trim.split("\\s+"); require(f.length >= 3, "BED3 required"); range(f, 1, 2, 0); token(f(0)); val full = f.length >= 6
      if operation == "circos_text_bed" then require(full, "BED6 required")
      // BED strand becomes Circos style: + to 1, - to -1, and . stays as it is.
      val strand = if full then { require(Set("+", "-", ".")(f(5)), "invalid BED strand"); if f(5) == "+" then "1" else if f(5) == "-" then "-1" else "." } else ""
      if full then { token(f(3)); token(f(4)) }
      operation match
        case "circos_tiles_bed" =>
          // Tiles without BED6 fields end with a tab and an empty option column.
          row((f.take(3).mkString("\t")) + "\t" + (if full then s"name=${f(3)},strand=$strand,value=${f(4)}" else ""))
        case _ => row(f.take(4).mkString("\t") + s"\tstrand=$strand,value=${f(4)}")
    def gff3(s: String) = {
      val f = gff(s)
      // Every attribute must be key=value, so an entry with no = or with an empty key fails.
      val attr = f(8).split(";", -1).filter(_.nonEmpty).map { x =>
        val at = x.indexOf('=')
        require(at > 0, "GFF3 attributes required")
        x.take(at) -> x.drop(at + 1)
      }.toMap
      require(!attr.contains("Parent"), "hierarchical GFF3 is not a flat Circos input")
      // Each buffered row counts as its length plus 64, so the buffer is capped at 8388608 counted
      // characters and fewer than 100000 rows.
      chars += s.length + 64; require(chars <= 8388608 && records.size < 100000, "GFF sorting buffer exceeded")
      records += f
      // chroms keeps sequence IDs in first-seen order, and that order drives the final sort.
      chroms += f(0)
    }

    def gffOutput(f: Array[String]) = {
      active()
      // Attributes are parsed again loosely, skipping entries without =, and only the chosen
      // attribute's first comma-separated value is kept.
      val attrs = f(8).split(";").filter(_.contains("=")).map { x => val at = x.indexOf('='); x.take(at) -> x.drop(at + 1) }.toMap
      val name = attrs.get(text("attribute")).map(_.takeWhile(_ != ','))
      val strand = f(6) match { case "+" => "1"; case "-" => "-1"; case _ => "0" }
      val value = if f(5) == "." then "0" else f(5)
      // GFF's 1-based start becomes 0-based, so a feature from 100 to 200 is written as 99 to 200.
      val prefix = s"${token(f(0))}\t${f(3).toLong - 1}\t${f(4)}"
      operation match
        case "circos_tiles_gff3" => row(s"$prefix\tname=${token(name.getOrElse("None"))},strand=$strand,type=${token(f(2))},value=${token(value)}")
        // Text tracks drop features that lack the chosen attribute, while tiles label them None.
        case _ => name.foreach(x => row(s"$prefix\t${token(x)}\tstrand=$strand,value=${token(value)}"))
    }

    lines(input) { s =>
      active()
      operation match
        case "circos_karyotype_fasta" | "remove_terminal_stop_codons" =>
          // A new title flushes the previous record before sequence is reset.
          if s.startsWith(">") then { fasta; require(s.drop(1).trim.nonEmpty, "missing FASTA title"); header = Some(s.drop(1)); sequence.setLength(0) }
          else if s.nonEmpty then { require(header.nonEmpty, "sequence before FASTA title"); val value = s.filterNot(_.isWhitespace); require(sequence.length + value.length <= 8388608, "sequence exceeds 8 MiB characters"); sequence.append(value) }
        case "windowmasker_to_bed" =>
          // The chromosome is the header up to its first whitespace and applies to every interval
          // that follows.
          if s.startsWith(">") then { chrom = s.drop(1).takeWhile(!_.isWhitespace); require(chrom.nonEmpty, "missing chromosome") }
          else if s.trim.nonEmpty then
            require(chrom.nonEmpty, "interval before chromosome")
            val m = raw"([0-9]+)\s*-\s*([0-9]+)".r
            s.trim match
              case m(x, y) =>
                val a = x.toLong; val z = y.toLong
                require(a >= 0 && z >= a && z < Int.MaxValue, "invalid coordinates")
                // The WindowMasker end is inclusive, so adding one gives a half-open end: 10 - 20
                // becomes 10 and 21.
                row(s"$chrom\t$a\t${z + 1}\twm_$index"); index += 1
              case _ => throw IllegalArgumentException("invalid WindowMasker interval")
        case _ if s.nonEmpty && !s.startsWith("#") =>
          operation match
            case "circos_text_gff3" | "circos_tiles_gff3" => gff3(s)
            case "resize_coordinate_window" =>
              val f = gff(s); val start = f(3).toLong; val end = f(4).toLong; val mid = (start + end) / 2
              // With existing, the feature's own ends are pushed out; otherwise the window is
              // centred on the midpoint. For example, start 100, end 201 and left and right of 50
              // give mid 150 and a window of 100 to 200.
              var a = (if bool("existing") then start else mid) - int("left"); var z = (if bool("existing") then end else mid) + int("right")
              val outside = a < int("start_coordinate") || z > int("chromosome_length")
              // discard skips out-of-range windows, error fails on them, and any other setting
              // clamps them to start_coordinate and chromosome_length.
              if outside && text("boundaries") == "discard" then ()
              else {
                require(!outside || text("boundaries") != "error", "resized interval outside chromosome")
                a = math.max(a, int("start_coordinate")); z = math.min(z, int("chromosome_length")); require(a <= z, "resized interval is inverted")
                f(3) = a.toString; f(4) = z.toString
                row(f.mkString("\t"))
              }
            case "circos_tiles_bed" | "circos_text_bed" => bed(s)
            case "circos_karyotype_lengths" =>
              val f = s.split("\t", -1); require(f.length >= 2, "length table needs two columns")
              // Lengths must be positive and fit in an Int, and IDs must be unique, with fewer
              // than 100000 of them.
              val id = token(f(0)); val len = f(1).toLong; require(len > 0 && len <= Int.MaxValue && ids.size < 100000 && ids.add(id), "invalid length or duplicate ID")
              row(s"chr\t-\t$id\t$id\t0\t$len\tchr${index}color"); index += 1
            case "count_gff_features" => gff(s); count += 1
            case _ => throw IllegalArgumentException("unsupported conversion")
        case _ => ()
    }
    // Flushes the last FASTA record once reading ends.
    if operation == "circos_karyotype_fasta" || operation == "remove_terminal_stop_codons" then fasta
    if operation == "count_gff_features" then row(count.toString)
    if operation == "circos_tiles_gff3" || operation == "circos_text_gff3" then
      // This is checked only after the whole input has been read and validated.
      require(text("attribute").nonEmpty, "attribute must not be empty")
      val order = chroms.toVector.zipWithIndex.toMap
      // Rows are sorted by first-seen chromosome order, then by numeric start.
      records.sortBy(f => (order(f(0)), f(3).toLong)).foreach(gffOutput)
