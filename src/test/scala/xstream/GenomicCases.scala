package xstream

import Case.{ref, src}

object GenomicCases {
  private val gff3 = "c2\ts\tgene\t50\t60\t.\t+\t.\tName=b,x\nc1\ts\tgene\t10\t20\t3\t-\t.\tID=a\nc2\ts\tmRNA\t5\t9\t1.5\t.\t.\tName=c\n"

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
    Case("remove_terminal_stop_codons", "{}", Seq(src(">a\nATGTAATAG\n>b\natgcc\n")), ">a\nATG\n>b\nATGCC\n"),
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
  )
}
