/*
 * Streams VCF text through the callback handed to lines and, depending on the operation name,
 * either rewrites it as VCF or produces a tab-separated listing or summary. The format choice
 * controls whether metadata lines are copied, validate checks the list parameters up front, and
 * run keeps the header state, sample names and counters in local variables that persist from one
 * callback to the next. Metadata must come before the single #CHROM header, and records must come
 * after it. Each record is fully checked before the operation's branch rewrites or tallies it, and
 * the site counts are written only after all input is consumed.
 */
package xstream.galaxy

import java.io.InputStream

import com.fasterxml.jackson.databind.JsonNode

import scala.jdk.CollectionConverters._

/**
 * Streaming VCF operations: sample selection and renaming, annotation edits, genotype rewrites and summaries.
 */
abstract class VariantStreams(op: String) extends ExtendedOperator(op) {
  /**
   * Four listing and summary operations produce tab-separated output, and every other operation
   * name, including unknown ones, reports vcf.
   */
  override protected def format: String =
    if (Set("vcf_list_samples", "vcf_genotype_dosage", "vcf_variant_counts", "vcf_genotype_table")(
        operation
      )) "tsv"
    else "vcf"

  /**
   * Only the three operations that take a list parameter get checks beyond the parent's. Each list
   * must be nonempty, free of repeats and free of whitespace, so renames ["a=b","a=c"] pass here
   * and are rejected later in run as duplicate old names.
   */
  override protected def validate(p: JsonNode): Unit = {
    super.validate(p)
    if (
      !Set("vcf_select_samples", "vcf_remove_annotations", "vcf_rename_samples").contains(operation)
    ) return
    val key =
      if (operation == "vcf_select_samples") "samples"
      else if (operation == "vcf_rename_samples") "renames"
      else "tags"
    val values = param(p, key).elements.asScala.map(_.asText).toVector
    require(
      values.nonEmpty && values.distinct.size == values.size &&
        values.forall(x => x.nonEmpty && !x.exists(_.isWhitespace)),
      "unique nonempty names required"
    )
    // Tags must look like identifiers: "DP" and "AF_1.x" pass, "1AF" fails.
    if (key == "tags") require(values.forall(_.matches("[A-Za-z_][A-Za-z0-9_.]*")), "invalid INFO tag")
    // Each rename needs exactly one '=' with text on both sides. The -1 limit keeps trailing empty
    // pieces, so "a=" splits into two parts and fails the nonempty check.
    if (key == "renames")
      require(
        values.forall(x => x.count(_ == '=') == 1 && x.split("=", -1).forall(_.nonEmpty)),
        "renames must be old=new"
      )
  }

  protected def run(input: InputStream, emit: String => Unit, p: JsonNode): Unit = {
    def values(k: String): Vector[String] =
      param(p, k).elements.asScala.map(_.asText).toVector
    var samples = Vector.empty[String]
    var header = false
    var fileformat = false
    var chosen = Vector.empty[Int]
    var count = 0L
    // Indices are 0 SNP, 1 indel, 2 MNP and 3 other, matching the column order of the final
    // summary row.
    val counts = Array.fill(4)(0L)
    var metadata = 0L
    // True only for VCF-producing operations, so tab-separated operations drop every metadata
    // line.
    val textOutput = format == "vcf"
    val tags =
      if (operation == "vcf_remove_annotations") values("tags").toSet else Set.empty[String]
    val renames =
      if (operation == "vcf_rename_samples")
        values("renames").map { x =>
          val a = x.split("=", -1); (a(0), a(1))
        }
      else Vector.empty[(String, String)]
    // toMap would silently keep only one of two entries with the same old name, so such duplicates
    // are rejected before any input is read.
    require(renames.map(_._1).distinct.size == renames.size, "duplicate old sample name")
    def row(s: String): Unit = emit(s + "\n")
    lines(
      input)(
      s => {
        active()
        if (s.startsWith("##")) {
          require(!header, "metadata after VCF header")
          // Each metadata line costs its length plus one, so the 8 MiB cap covers the text plus
          // one separator per line.
          metadata += s.length + 1
          require(metadata <= 8 * 1024 * 1024, "VCF metadata budget exceeded")
          if (s.startsWith("##fileformat=")) {
            require(
              !fileformat && s.matches("##fileformat=VCFv4\\.[0-5]"),
              "unsupported or duplicate VCF version"
            )
            fileformat = true
          }
          // These lines are dropped because the operation replaces them: definitions for removed
          // tags, AN/AC definitions that fill-allele-counts re-emits, and the LowQual filter that
          // filter-quality re-adds, so none of them appear twice.
          val removed = tags.exists(k => s.startsWith(s"##INFO=<ID=$k,")) ||
            (operation == "vcf_fill_allele_counts" &&
              Vector("AN", "AC").exists(k => s.startsWith(s"##INFO=<ID=$k,"))) ||
            (operation == "vcf_filter_quality" && s.startsWith("##FILTER=<ID=LowQual,"))
          if (textOutput && !removed) row(s)
        } else if (s.startsWith("#CHROM\t")) {
          require(fileformat && !header, "one VCF header after fileformat required")
          val f = s.split("\t", -1).toVector
          // A file is either sites-only with exactly eight columns or has FORMAT plus at least one
          // sample, so a nine-column header is rejected.
          require(
            f.take(8) == Vector("#CHROM", "POS", "ID", "REF", "ALT", "QUAL", "FILTER", "INFO") &&
              (f.size == 8 || (f.size >= 10 && f(8) == "FORMAT")),
            "invalid VCF header"
          )
          samples = f.drop(9)
          require(
            samples.size <= 1024 && samples.distinct.size == samples.size &&
              samples.forall(x => x.nonEmpty && !x.exists(_.isWhitespace)),
            "invalid samples"
          )
          header = true
          operation match {
            case "vcf_select_samples" =>
              // chosen holds column indices in the requested order, so the output can reorder
              // samples as well as subset them.
              chosen = values("samples").map { x =>
                val i = samples.indexOf(x); require(i >= 0, s"unknown sample: $x"); i
              }
              row((f.take(9) ++ chosen.map(samples(_))).mkString("\t"))
            case "vcf_rename_samples" =>
              require(renames.forall(x => samples.contains(x._1)), "unknown sample rename")
              val renameMap = renames.toMap
              val updated = samples.map(x => renameMap.getOrElse(x, x))
              // A rename can collide with a sample that is not renamed, for example renaming a to
              // b when b already exists.
              require(updated.distinct.size == updated.size, "duplicate renamed samples")
              row((f.take(9) ++ updated).mkString("\t"))
            case "vcf_list_samples" => samples.foreach(row)
            case "vcf_genotype_dosage" =>
              row((Vector("CHROM", "POS", "REF", "ALT") ++ samples).mkString("\t"))
            case "vcf_genotype_table" => row("CHROM\tPOS\tREF\tALT\tSAMPLE\tGT")
            case _ =>
              // New definitions are written immediately before the #CHROM line, after all copied
              // metadata.
              if (textOutput) {
                if (operation == "vcf_fill_allele_counts") {
                  row("##INFO=<ID=AN,Number=1,Type=Integer,Description=\"Total called alleles\">")
                  row(
                    "##INFO=<ID=AC,Number=A,Type=Integer,Description=\"Alternate allele counts\">"
                  )
                }
                if (operation == "vcf_filter_quality")
                  row("##FILTER=<ID=LowQual,Description=\"Below configured minimum QUAL\">")
                row(s)
              }
          }
        } else {
          require(header && s.nonEmpty && !s.startsWith("#"), "VCF record requires header")
          val f = s.split("\t", -1)
          // For example, two samples require 11 fields.
          require(f.length == (if (samples.isEmpty) 8 else 9 + samples.size), "VCF record width mismatch")
          require(
            f(0).nonEmpty && !f(0).exists(_.isWhitespace) && f(1).matches("[0-9]{1,10}") && f(1).toLong >= 1L &&
              f(1).toLong <= Int.MaxValue,
            "invalid VCF position"
          )
          require(f(3).matches("[ACGTNacgtn]+"), "invalid reference allele")
          val alts = f(4).split(",", -1).toVector
          require(
            alts.nonEmpty && alts.distinct.size == alts.size &&
              alts.forall(x => x == "." || x == "*" || x.matches("[ACGTNacgtn]+") || x.matches("<[A-Za-z0-9_:]+>")),
            "unsupported ALT allele"
          )
          require(f(5) == "." || { val q = f(5).toDouble; q.isFinite && q >= 0 }, "invalid QUAL")
          val info = if (f(7) == ".") Vector.empty else f(7).split(";", -1).toVector
          // Keys are the text before '=', so flags without a value still count toward the
          // duplicate check.
          require(
            info.forall(x => x.nonEmpty && x.takeWhile(_ != '=').matches("[A-Za-z_][A-Za-z0-9_.]*")) &&
              info.map(_.takeWhile(_ != '=')).distinct.size == info.size,
            "invalid or duplicate INFO"
          )
          val keys = if (samples.isEmpty) Vector.empty else f(8).split(":", -1).toVector
          require(
            keys.distinct.size == keys.size && keys.forall(_.matches("[A-Za-z_][A-Za-z0-9_]*")),
            "invalid FORMAT"
          )
          val gt = keys.indexOf("GT")
          val calls = samples.indices.map { i =>
            val fields = f(9 + i).split(":", -1).toVector
            // Trailing subfields may be omitted, and padTo fills them with "." so every call has
            // one entry per FORMAT key. With keys GT:DP, the sample "0/1" becomes ["0/1","."].
            require(fields.size <= keys.size && fields.forall(_.nonEmpty), "invalid sample fields")
            fields.padTo(keys.size, ".")
          }.toVector
          val genotypes = if (gt < 0) Vector.empty else calls.map { c =>
            val raw = c(gt)
            // Allows up to eight alleles joined by only '/' or only '|'. Mixed phasing such as
            // "0/1|2" is rejected.
            require(raw.matches("(?:[0-9]+|\\.)(?:[/|](?:[0-9]+|\\.)){0,7}") && (!raw.contains(
              '/'
            ) || !raw.contains('|')), "invalid GT")
            val a = raw.split("[/|]", -1).toVector
            // The length limit keeps toInt in range. An index may reach the ALT count, or only 0
            // when ALT is ".".
            require(
              a.forall(x =>
                x == "." || (x.length <= 3 && x.toInt <= (if (alts == Vector(".")) 0 else alts.size))
              ),
              "GT allele outside ALT range"
            )
            a
          }
          if (Set(
              "vcf_genotype_dosage",
              "vcf_fill_allele_counts",
              "vcf_missing_to_ref",
              "vcf_set_missing_genotypes",
              "vcf_fix_ploidy",
              "vcf_genotype_table"
            )(operation)) require(gt >= 0, "GT FORMAT required")
          operation match {
            case "vcf_genotype_table" =>
              for (i <- samples.indices)
                row(Vector(f(0), f(1), f(3), f(4), samples(i), calls(i)(gt)).mkString("\t"))
            case "vcf_variant_counts" =>
              count = Math.addExact(count, 1L)
              // Each ALT is classed as follows: missing, star or symbolic is other; a length
              // different from REF is an indel; a single base is a SNP; otherwise it is an MNP.
              // toSet counts each class once per site, so REF "A" with ALT "T,TA" adds one SNP and
              // one indel.
              val types = alts.map { a =>
                if (a == "." || a == "*" || a.startsWith("<")) 3
                else if (a.length != f(3).length) 1
                else if (a.length == 1) 0 else 2
              }.toSet
              types.foreach(i => counts(i) = Math.addExact(counts(i), 1L))
            case "vcf_filter_quality" =>
              // Missing QUAL counts as low. PASS, "." and any existing LowQual are stripped before
              // LowQual is appended, so "PASS" becomes "LowQual" and "q10" becomes "q10;LowQual".
              if (f(5) == "." || f(5).toDouble < param(p, "minimum_quality").asInt) {
                val filters = f(6).split(";").filterNot(x => x == "PASS" || x == "." || x == "LowQual")
                f(6) = (filters.toVector :+ "LowQual").mkString(";")
              }
              row(f.mkString("\t"))
            case "vcf_remove_annotations" =>
              val kept = info.filterNot(x => tags(x.takeWhile(_ != '=')))
              f(7) = if (kept.isEmpty) "." else kept.mkString(";")
              row(f.mkString("\t"))
            case "vcf_genotype_dosage" =>
              row(
                (Vector(f(0), f(1), f(3), f(4)) ++ genotypes.map(a =>
                  if (a.contains(".")) "." else a.count(_ != "0").toString
                )).mkString("\t")
              )
            // Only the header changes, so records pass through unchanged.
            case "vcf_rename_samples" => row(s)
            case "vcf_select_samples" => row((f.take(9).toVector ++ chosen.map(i => f(9 + i))).mkString("\t"))
            case "vcf_fill_allele_counts" =>
              // AN counts called alleles, and AC counts each ALT index. With ALT "C,G" and
              // genotypes 0/1 and 2/2, the result is AN=4 and AC=1,2. Old AN/AC entries are
              // dropped and the new ones appended last.
              val ac = Array.fill(if (alts == Vector(".")) 0 else alts.size)(0L)
              var an = 0L
              genotypes.flatten.filter(_ != ".").foreach { x =>
                an += 1; val i = x.toInt; if (i > 0) ac(i - 1) += 1
              }
              f(7) = (info.filterNot(x => Set("AN", "AC")(x.takeWhile(_ != '='))) ++ Vector(
                s"AN=$an",
                s"AC=${if (ac.isEmpty) "0" else ac.mkString(",")}"
              )).mkString(";")
              row(f.mkString("\t"))
            case "vcf_list_samples" =>
            case "vcf_set_missing_genotypes" | "vcf_fix_ploidy" | "vcf_missing_to_ref" =>
              for (i <- samples.indices) {
                val a = genotypes(i)
                // The original separator is kept, so phased calls stay phased.
                val separator = if (calls(i)(gt).contains('|')) "|" else "/"
                val value = operation match {
                  case "vcf_set_missing_genotypes" => a.map(_ => ".")
                  case "vcf_missing_to_ref"        => a.map(x => if (x == ".") "0" else x)
                  // Truncates or pads to the configured ploidy, repeating the last allele: "0/1"
                  // at ploidy 3 gives "0/1/1", at ploidy 1 gives "0". The genotype split always
                  // yields at least one element, so a.last cannot fail.
                  case _ => a.take(param(p, "ploidy").asInt).padTo(param(p, "ploidy").asInt, a.last)
                }
                // Only the GT subfield changes, but the padded "." fields are written back too, so
                // shortened sample columns come out at full FORMAT width.
                f(9 + i) = calls(i).updated(gt, value.mkString(separator)).mkString(":")
              }
              row(f.mkString("\t"))
            case _ => throw new IllegalArgumentException("unknown variant operation")
          }
        }
      }
    )
    // Checked after the loop, so empty input or input with only metadata fails here.
    require(header, "missing VCF header")
    if (operation == "vcf_variant_counts") {
      row("samples\tsites\tsnps\tindels\tmnps\tother")
      // The row holds the sample count, the site count, then the four class counts in index order.
      row((Vector(samples.size.toLong, count) ++ counts.toVector).mkString("\t"))
    }
  }
}
