/*
 * Lists the genomic operator cases that OperatorsTest runs through Cli. Each Case gives an
 * operator name, its JSON parameters, input files made with src or ref, and the exact text the run
 * must print. A BED reference and source pair, a four-record SAM file, a two-sample VCF and three
 * GFF3 features are built once as private values. Many operators are checked against the same
 * records, so their expected outputs can be traced from one another. Changing a shared input
 * changes the expected text of every case that uses it.
 */
package xstream

import Case.{ref, src}

object GenomicCases {
  /**
   * Reference-port BED whose fifth column is a score: c 0-10 scores 2, c 8-20 scores 4 and d 0-5
   * scores 0. In bed_jaccard these merge to 25 bases, against 13 source bases, with 7 shared. The
   * union is then 25 + 13 - 7 = 31, and 7 / 31 prints as 0.225806. interval_weighted_average
   * weighs each score by overlap length. s1 meets r1 on 5 bases and r2 on 4, giving (5 × 2 + 4 ×
   * 4) / 9 = 2.8889.
   */
  private val bedRef = ref("c\t0\t10\tr1\t2\nc\t8\t20\tr2\t4\nd\t0\t5\tr3\t0\n")
  /**
   * Source-port BED in which s1 overlaps both c references and s2 lies 5 bases past r2. s3 is on
   * chromosome e, which the reference lacks. So bed_intersect yields s1 clipped twice (5-10 and
   * 8-12) and bed_subtract keeps s2 and s3 whole. bed_map sums r1 and r2 scores for s1 as 6, and
   * bed_window with window 6 still pairs s2 with r2.
   */
  private val bedSrc = src("c\t5\t12\ts1\nc\t25\t30\ts2\ne\t0\t1\ts3\n")
  /**
   * Two references, chr1 of length 10 and chr2 of length 5, which the coverage and reference-count
   * outputs repeat. sam_sort's expected header shows SO:unknown replaced by SO:coordinate.
   */
  private val samHeader = "@HD\tVN:1.6\tSO:unknown\n@SQ\tSN:chr1\tLN:10\n@SQ\tSN:chr2\tLN:5\n"
  /**
   * Forward read at chr1:3 whose CIGAR 2M1D2M spans reference 3-7 but places bases only on 3, 4, 6
   * and 7. sam_depth's expected rows therefore skip position 5. Together with r1 on 1-4, depth is
   * 1, 1, 2, 2, 1, 1 over positions 1, 2, 3, 4, 6, 7. Against sam_calmd's chr1 reference, AC meets
   * CG, then the deleted A, then TA meets AA. That gives MD 0C0G0^A0A1 and NM 4: three mismatches
   * plus one deleted base.
   */
  private val samR2 = "r2\t0\tchr1\t3\t30\t2M1D2M\t*\t0\t0\tACTA\tIIII"
  /**
   * Flag 16 marks a reverse-strand read at chr1:1. sam_to_fastq writes it back as the reverse
   * complement CGTA with qualities reversed to DCBA. sam_calmd finds TACG equal to the reference,
   * so it gets NM 0 and MD 4.
   */
  private val samR1 = "r1\t16\tchr1\t1\t10\t4M\t*\t0\t0\tTACG\tABCD"
  /**
   * Flag 4 unmapped read with no reference. It lands in the * row of sam_reference_counts and last
   * in sam_sort's expected order.
   */
  private val samR3 = "r3\t4\t*\t0\t0\t*\t*\t0\t0\tGG\t!!"
  /**
   * Flag 1024 duplicate on chr2. sam_flagstat counts it under duplicates and mapped, and
   * sam_reference_counts counts it for chr2. The sam_depth and sam_coverage outputs show no depth
   * and no reads for chr2.
   */
  private val samDup = "r1\t1024\tchr2\t2\t20\t3M\t*\t0\t0\tAAC\t*"
  /**
   * Records in file order r2, r1, r3, duplicate, each newline-terminated. In sam_alignment_stats
   * there are 4 records and 3 mapped, with 4 + 4 + 2 + 3 = 13 bases, 11 of them in mapped reads.
   * Mean mapping quality is (30 + 10 + 20) / 3 = 20. sam_coverage for chr1 has 6 of 10 bases
   * covered, giving 60%, and summed depth 8 / 10 = 0.8.
   */
  private val sam = samHeader + Vector(samR2, samR1, samR3, samDup).mkString("", "\n", "\n")
  private val fileformat = "##fileformat=VCFv4.2\n"
  private val dp = "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"d\">\n"
  /**
   * vcf_fill_allele_counts removes this AC definition and appends its own AN and AC lines before
   * the column header.
   */
  private val ac = "##INFO=<ID=AC,Number=A,Type=Integer,Description=\"x\">\n"
  /**
   * vcf_filter_quality rewrites this filter's description instead of adding a second LowQual line.
   */
  private val lowQual = "##FILTER=<ID=LowQual,Description=\"q\">\n"
  /**
   * Ends with a tab so the sample names A and B follow FORMAT directly.
   */
  private val columns = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t"
  private val site1 = "1\t10\t.\tA\tG\t50\tPASS\t"
  /**
   * Site with two alternates, the SNP C>T and the insertion C>CA, at QUAL 5. vcf_variant_counts
   * thus counts 2 snps across both sites and 1 indel. vcf_filter_quality marks only this site
   * LowQual.
   */
  private val site2 = "1\t20\t.\tC\tT,CA\t5\t.\t"
  /**
   * Sample A is 0/1 then 1|2, and sample B is ./. then 0|0. vcf_fill_allele_counts counts AN from
   * called alleles only: 2 at site 1 and 4 at site 2. AC is counted per alternate: 1 at site 1,
   * replacing AC=9, and 1,1 at site 2. vcf_genotype_dosage counts non-reference alleles, giving 1
   * and 2 for A. vcf_fix_ploidy keeps the first allele of each call.
   */
  private val vcf = fileformat + dp + ac + lowQual + columns + "A\tB\n" + site1 + "DP=5;AC=9\tGT:DQ\t0/1:7\t./.\n" + site2 + ".\tGT\t1|2\t0|0\n"
  /**
   * Three GFF3 features: one has a '.' score, one has Name=b,x and one carries only an ID. The
   * circos gff3 cases show starts moved to 0-based (50 → 49) and strands + → 1, - → -1, . → 0. A
   * '.' score becomes 0 and a Name is cut at its comma. A missing Name prints None in tiles, while
   * circos_text_gff3 drops that feature.
   */
  private val gff3 = "c2\ts\tgene\t50\t60\t.\t+\t.\tName=b,x\nc1\ts\tgene\t10\t20\t3\t-\t.\tID=a\nc2\ts\tmRNA\t5\t9\t1.5\t.\t.\tName=c\n"

  /**
   * Each entry is one operator run. pileup_interval with min_coverage 2 keeps c positions 1 and 2
   * (coverage 3 and 2) as interval 0-2 with bases AC. It drops position 3 at coverage 1 and starts
   * new intervals at position 4 and on chromosome d. bed_genome_coverage splits c 2-5 and 3-8 on a
   * 20-base chromosome into depths 0, 1, 2, 1, 0 over 0-2, 2-3, 3-5, 5-8 and 8-20. bed_cluster
   * with distance 1 joins 0-5 and 6-8 but not 10-12.
   */
  val all: Vector[Case] = Vector(
    Case("split_paired_reads", """{"mate":2}""", Seq(src("@r\nACGT\n+r\nIIJJ\n")), "@r/2\nGT\n+r/2\nJJ\n"),
    Case("pileup_interval", """{"min_coverage":2}""", Seq(src("c\t1\tA\t3\nc\t2\tC\t2\nc\t3\tG\t1\nc\t4\tT\t5\nd\t5\tA\t9\n")),
      "c\t0\t2\tAC\nc\t3\t4\tT\nd\t4\t5\tA\n"),
    Case("divide_pg_snp", """{"reference_column":8}""",
      Seq(src("chr1\t9\t10\tA/G\t2\t3,4\t0,0\tx\nchr1\t19\t20\tT\t1\t5\t0\tC\n#c\nchr1\t29\t30\tA/C/G\t3\t1,1,1\t0,0,0\n")),
      "chr1\t9\t10\tA\t3\t0\tG\t4\t0\tx\nchr1\t19\t20\tT\t5\t0\tC\t0\t0\tC\n"),
    Case("vcf_to_pgsnp", "{}", Seq(src("#h\n1\t10\t.\tA\tG,T\t50\tPASS\t.\tGT:DP\t0/1:3\t1|1:4\t.\n1\t11\t.\tAC\tG\t.\tPASS\t.\tGT\t0/1\t0/0\n")),
      "chr1\t9\t10\tA/G\t2\t1,3\t0,0\n"),
    Case("motif_flank_counts", """{"motifs":["ta=TA","GG"],"windows":3}""", Seq(src("xta\tGG\tta\tindel\tTATA\tgg\tc\n")), "ta\t2\t1\nGG\t1\t1\n"),
    Case("circos_karyotype_fasta", "{}", Seq(src(">c1 x\nACG\nT\n>c2\nA\n")), "chr\t-\tc1\tc1\t0\t4\tchr0color\nchr\t-\tc2\tc2\t0\t1\tchr1color\n"),
    Case("circos_karyotype_lengths", "{}", Seq(src("a\t10\nb\t5\n")), "chr\t-\ta\ta\t0\t10\tchr0color\nchr\t-\tb\tb\t0\t5\tchr1color\n"),
    Case("circos_tiles_bed", "{}", Seq(src("c1 0 5\nc1\t5\t9\tg\t7\t-\n")), "c1\t0\t5\t\nc1\t5\t9\tname=g,strand=-1,value=7\n"),
    Case("circos_text_bed", "{}", Seq(src("c1\t5\t9\tg\t7\t.\n")), "c1\t5\t9\tg\tstrand=.,value=7\n"),
    Case("circos_tiles_gff3", "{}", Seq(src(gff3)),
      "c2\t4\t9\tname=c,strand=0,type=mRNA,value=1.5\nc2\t49\t60\tname=b,strand=1,type=gene,value=0\nc1\t9\t20\tname=None,strand=-1,type=gene,value=3\n"),
    Case("circos_text_gff3", "{}", Seq(src(gff3)), "c2\t4\t9\tc\tstrand=0,value=1.5\nc2\t49\t60\tb\tstrand=1,value=0\n"),
    Case("count_gff_features", "{}", Seq(src("#x\nc\ts\tg\t1\t2\t.\t+\t.\tID=a\nc\ts\tg\t3\t4\t.\t?\t.\t.\n")), "2\n"),
    Case("remove_terminal_stop_codons", "{}", Seq(src(">a\nATGTAATAG\n>b\natgctaa\n")), ">a\nATG\n>b\nATGCTAA\n"),
    Case("resize_coordinate_window", """{"left":3,"right":1,"chromosome_length":20}""",
      Seq(src("c\ts\tg\t10\t15\t.\t+\t.\tID=a\nc\ts\tg\t2\t4\t.\t+\t.\tID=b\n")), "c\ts\tg\t9\t13\t.\t+\t.\tID=a\nc\ts\tg\t1\t4\t.\t+\t.\tID=b\n"),
    Case("windowmasker_to_bed", "{}", Seq(src(">chr1 desc\n5 - 9\n12-12\n>chr2\n0 - 3\n")), "chr1\t5\t10\twm_0\nchr1\t12\t13\twm_1\nchr2\t0\t4\twm_2\n"),
    Case("bed_sort", "{}", Seq(src("chr2\t5\t9\nchr10\t1\t2\nchr2\t1\t3\n")), "chr10\t1\t2\nchr2\t1\t3\nchr2\t5\t9\n"),
    Case("bed_cluster", """{"distance":1}""", Seq(src("c\t0\t5\nc\t6\t8\nc\t10\t12\nd\t0\t1\n")), "c\t0\t5\t1\nc\t6\t8\t1\nc\t10\t12\t2\nd\t0\t1\t3\n"),
    Case("bed_complement", """{"chromosomes":["c=20","d=5"]}""", Seq(src("c\t2\t5\nc\t3\t4\nc\t8\t20\n")), "c\t0\t2\nc\t5\t8\nd\t0\t5\n"),
    Case("bed_flank", """{"chromosomes":["c=20"],"stranded":true}""", Seq(src("c\t1\t5\tn\t0\t-\nc\t10\t18\tm\t0\t+\n")),
      "c\t0\t1\tn\t0\t-\nc\t5\t7\tn\t0\t-\nc\t8\t10\tm\t0\t+\nc\t18\t20\tm\t0\t+\n"),
    Case("bed_genome_coverage", """{"chromosomes":["c=20"],"include_zero":true}""", Seq(src("c\t2\t5\nc\t3\t8\n")),
      "c\t0\t2\t0\nc\t2\t3\t1\nc\t3\t5\t2\nc\t5\t8\t1\nc\t8\t20\t0\n"),
    Case("bed_merge", "{}", Seq(src("c\t0\t5\nc\t2\t3\nc\t5\t7\nc\t9\t10\n")), "c\t0\t7\nc\t9\t10\n"),
    Case("bed_slop", """{"chromosomes":["c=10"]}""", Seq(src("c\t1\t8\tx\n")), "c\t0\t10\tx\n"),
    Case("bed_spacing", "{}", Seq(src("c\t0\t5\nc\t3\t9\nc\t12\t15\nd\t1\t2\n")), "c\t0\t5\t.\nc\t3\t9\t-1\nc\t12\t15\t3\nd\t1\t2\t.\n"),
    Case("interval_overlap", "{}", Seq(src("a\t0\t10\tb\t15\t20\na\t0\t10\tb\t5\t20\n")), "a\t0\t10\tb\t15\t20\t-5\na\t0\t10\tb\t5\t20\t5\n"),
    Case("expand_columns", """{"columns":[2,3]}""", Seq(src("k\ta,b\t1,2\tz\n")), "k\ta\t1\tz\nk\tb\t2\tz\n"),
    Case("group_table", """{"operation":"mean"}""", Seq(src("a\t1\na\t2\nb\t5\na\t4\n")), "a\t1.5\nb\t5\na\t4\n"),
    Case("vcf_list_samples", "{}", Seq(src(vcf)), "A\nB\n"),
    Case("vcf_genotype_dosage", "{}", Seq(src(vcf)), "CHROM\tPOS\tREF\tALT\tA\tB\n1\t10\tA\tG\t1\t.\n1\t20\tC\tT,CA\t2\t0\n"),
    Case("vcf_missing_to_ref", "{}", Seq(src(vcf)),
      fileformat + dp + ac + lowQual + columns + "A\tB\n" + site1 + "DP=5;AC=9\tGT:DQ\t0/1:7\t0/0:.\n" + site2 + ".\tGT\t1|2\t0|0\n"),
    Case("vcf_fill_allele_counts", "{}", Seq(src(vcf)),
      fileformat + dp + lowQual + "##INFO=<ID=AN,Number=1,Type=Integer,Description=\"Total called alleles\">\n" +
        "##INFO=<ID=AC,Number=A,Type=Integer,Description=\"Alternate allele counts\">\n" + columns + "A\tB\n" +
        site1 + "DP=5;AN=2;AC=1\tGT:DQ\t0/1:7\t./.\n" + site2 + "AN=4;AC=1,1\tGT\t1|2\t0|0\n"),
    Case("vcf_variant_counts", "{}", Seq(src(vcf)), "samples\tsites\tsnps\tindels\tmnps\tother\n2\t2\t2\t1\t0\t0\n"),
    Case("vcf_select_samples", """{"samples":["B","A"]}""", Seq(src(vcf)),
      fileformat + dp + ac + lowQual + columns + "B\tA\n" + site1 + "DP=5;AC=9\tGT:DQ\t./.\t0/1:7\n" + site2 + ".\tGT\t0|0\t1|2\n"),
    Case("vcf_rename_samples", """{"renames":["A=Alice"]}""", Seq(src(vcf)),
      fileformat + dp + ac + lowQual + columns + "Alice\tB\n" + site1 + "DP=5;AC=9\tGT:DQ\t0/1:7\t./.\n" + site2 + ".\tGT\t1|2\t0|0\n"),
    Case("vcf_remove_annotations", """{"tags":["DP"]}""", Seq(src(vcf)),
      fileformat + ac + lowQual + columns + "A\tB\n" + site1 + "AC=9\tGT:DQ\t0/1:7\t./.\n" + site2 + ".\tGT\t1|2\t0|0\n"),
    Case("vcf_filter_quality", "{}", Seq(src(vcf)),
      fileformat + dp + ac + "##FILTER=<ID=LowQual,Description=\"Below configured minimum QUAL\">\n" + columns + "A\tB\n" +
        site1 + "DP=5;AC=9\tGT:DQ\t0/1:7\t./.\n" + "1\t20\t.\tC\tT,CA\t5\tLowQual\t.\tGT\t1|2\t0|0\n"),
    Case("vcf_set_missing_genotypes", "{}", Seq(src(vcf)),
      fileformat + dp + ac + lowQual + columns + "A\tB\n" + site1 + "DP=5;AC=9\tGT:DQ\t./.:7\t./.:.\n" + site2 + ".\tGT\t.|.\t.|.\n"),
    Case("vcf_fix_ploidy", "{}", Seq(src(vcf)),
      fileformat + dp + ac + lowQual + columns + "A\tB\n" + site1 + "DP=5;AC=9\tGT:DQ\t0:7\t.:.\n" + site2 + ".\tGT\t1\t0\n"),
    Case("vcf_genotype_table", "{}", Seq(src(vcf)),
      "CHROM\tPOS\tREF\tALT\tSAMPLE\tGT\n1\t10\tA\tG\tA\t0/1\n1\t10\tA\tG\tB\t./.\n1\t20\tC\tT,CA\tA\t1|2\n1\t20\tC\tT,CA\tB\t0|0\n"),
    Case("sam_flagstat", "{}", Seq(src(sam)),
      "category\tqc_pass\tqc_fail\ntotal\t4\t0\nprimary\t4\t0\nsecondary\t0\t0\nsupplementary\t0\t0\nduplicates\t1\t0\nmapped\t3\t0\n" +
        "paired\t0\t0\nread1\t0\t0\nread2\t0\t0\nproper_pair\t0\t0\nsingletons\t0\t0\n"),
    Case("sam_reference_counts", "{}", Seq(src(sam)), "chr1\t10\t2\t0\nchr2\t5\t1\t0\n*\t0\t0\t1\n"),
    Case("sam_depth", "{}", Seq(src(sam)), "chr1\t1\t1\nchr1\t2\t1\nchr1\t3\t2\nchr1\t4\t2\nchr1\t6\t1\nchr1\t7\t1\n"),
    Case("sam_coverage", "{}", Seq(src(sam)),
      "reference\tlength\treads\tcovered_bases\tcoverage_percent\tmean_depth\nchr1\t10\t2\t6\t60.000000\t0.800000\nchr2\t5\t0\t0\t0.000000\t0.000000\n"),
    Case("sam_alignment_stats", "{}", Seq(src(sam)), "records\tmapped\tunmapped\tbases\taligned_bases\tmean_mapping_quality\n4\t3\t1\t13\t11\t20.000000\n"),
    Case("sam_sort", "{}", Seq(src(sam)),
      "@HD\tVN:1.6\tSO:coordinate\n@SQ\tSN:chr1\tLN:10\n@SQ\tSN:chr2\tLN:5\n" + Vector(samR1, samR2, samDup, samR3).mkString("", "\n", "\n")),
    Case("sam_collate", "{}", Seq(src(sam)), samHeader + Vector(samR2, samR1, samDup, samR3).mkString("", "\n", "\n")),
    Case("sam_to_fastq", "{}", Seq(src(sam)), "@r2\nACTA\n+\nIIII\n@r1\nCGTA\n+\nDCBA\n@r3\nGG\n+\n!!\n@r1\nAAC\n+\n555\n"),
    Case("sam_reheader", """{"header_lines":["@HD\tVN:1.6\tSO:coordinate","@SQ\tSN:chr1\tLN:10","@SQ\tSN:chr2\tLN:5","@CO\tnew"]}""", Seq(src(sam)),
      "@HD\tVN:1.6\tSO:coordinate\n@SQ\tSN:chr1\tLN:10\n@SQ\tSN:chr2\tLN:5\n@CO\tnew\n" + Vector(samR2, samR1, samR3, samDup).mkString("", "\n", "\n")),
    Case("sam_calmd", """{"reference":"chr1=TACGAAAAAA,chr2=AAAAA"}""", Seq(src(sam)),
      samHeader + s"$samR2\tNM:i:4\tMD:Z:0C0G0^A0A1\n$samR1\tNM:i:0\tMD:Z:4\n$samR3\n$samDup\tNM:i:1\tMD:Z:2A0\n"),
    Case("bed_intersect", "{}", Seq(bedRef, bedSrc), "c\t5\t10\ts1\nc\t8\t12\ts1\n"),
    Case("bed_subtract", "{}", Seq(bedRef, bedSrc), "c\t25\t30\ts2\ne\t0\t1\ts3\n"),
    Case("bed_window", """{"window":6}""", Seq(bedRef, bedSrc),
      "c\t5\t12\ts1\tc\t0\t10\tr1\t2\nc\t5\t12\ts1\tc\t8\t20\tr2\t4\nc\t25\t30\ts2\tc\t8\t20\tr2\t4\n"),
    Case("bed_closest", "{}", Seq(bedRef, bedSrc),
      "c\t5\t12\ts1\tc\t0\t10\tr1\t2\t0\nc\t5\t12\ts1\tc\t8\t20\tr2\t4\t0\nc\t25\t30\ts2\tc\t8\t20\tr2\t4\t6\ne\t0\t1\ts3\t.\t-1\t-1\t-1\n"),
    Case("bed_coverage", "{}", Seq(bedRef, bedSrc), "c\t5\t12\ts1\t2\t7\t7\t1.000000\nc\t25\t30\ts2\t0\t0\t5\t0.000000\ne\t0\t1\ts3\t0\t0\t1\t0.000000\n"),
    Case("bed_map", """{"column":5,"operation":"sum"}""", Seq(bedRef, bedSrc), "c\t5\t12\ts1\t6.000000\nc\t25\t30\ts2\t.\ne\t0\t1\ts3\t.\n"),
    Case("bed_annotate", "{}", Seq(bedRef, bedSrc), "c\t5\t12\ts1\t2\t1.000000\nc\t25\t30\ts2\t0\t0.000000\ne\t0\t1\ts3\t0\t0.000000\n"),
    Case("bed_jaccard", "{}", Seq(bedRef, bedSrc), "intersection\tunion\tjaccard\n7\t31\t0.225806\n"),
    Case("interval_weighted_average", """{"column":5}""", Seq(bedRef, bedSrc), "c\t5\t12\ts1\t2.8889\nc\t25\t30\ts2\tNA\ne\t0\t1\ts3\tNA\n"),
    Case("bed12_to_bed6", "{}", Seq(src("c\t100\t200\tn\t0\t+\t100\t200\t0\t2\t10,20,\t0,50,\n")), "c\t100\t110\tn\t0\t+\nc\t150\t170\tn\t0\t+\n"),
    Case("bed_extract_fasta", """{"stranded":true}""", Seq(ref(">c desc\nACGTAC\n"), src("c\t1\t4\tx\t0\t-\nc\t0\t2\ty\t0\t+\n")), ">c:1-4(-)\nACG\n>c:0-2(+)\nAC\n"),
    Case("bed_mask_fasta", """{"soft":true}""", Seq(ref("c\t1\t3\nc\t2\t4\n"), src(">c\nACGTAC\n>d\nGG\n")), ">c\nAcgtAC\n>d\nGG\n"),
    Case("bed_nucleotide_content", "{}", Seq(ref(">c\nACGGNR\n"), src("c\t0\t6\tx\n")), "c\t0\t6\tx\t0.166667\t0.500000\t1\t1\t2\t0\t1\t1\t6\n"),
    Case("bed_union_bedgraph", """{"filler":"-"}""", Seq(ref("c\t5\t15\t7\n"), src("c\t0\t10\t5\n")), "c\t0\t5\t5\t-\nc\t5\t10\t5\t7\nc\t10\t15\t-\t7\n"),
    Case("bed_multi_intersect", "{}", Seq(ref("c\t5\t15\t7\n"), src("c\t0\t10\t5\n")), "c\t0\t5\t1\t1\t1\t0\nc\t5\t10\t2\t1,2\t1\t1\nc\t10\t15\t1\t2\t0\t1\n"),
  )
}
