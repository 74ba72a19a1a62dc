package xstream

import Case.{ref, src}

object TableCases {
  val all: Vector[Case] = Vector(
    Case("transpose_table", "{}", Seq(src("a\tb\tc\n1\t2\t3\n")), "a\t1\nb\t2\nc\t3\n"),
    Case("reverse_columns", "{}", Seq(src("a\tb\tc\n")), "c\tb\ta\n"),
    Case("numeric_summary", """{"column":2}""", Seq(src("x\t1\ny\t2\nz\t4\nw\t5\n")),
      "count\tsum\tmin\tmax\tmean\tmedian\tpopulation_sd\tsample_sd\n4\t12.000000\t1.000000\t5.000000\t3.000000\t3.000000\t1.581139\t1.825742\n"),
    Case("annovar_replace_na", "{}", Seq(src("Chr\tesp6500si_all\tgene\n1\tNA\tNA\n2\t0.5\tabc\n")), "Chr\tesp6500si_all\tgene\n1\t-1\tNA\n2\t0.5\tabc\n"),
    Case("gff_to_bedgraph", "{}", Seq(src("c\ts\tg\t1\t10\t.\t+\t.\tID=a\n")), "c\t0\t10\t0\n"),
    Case("circos_gc_skew", """{"window":3}""", Seq(src(">s x\nGGCATG\nC\n")), "s\t0\t3\t0.333333\ns\t3\t6\t1.000000\ns\t6\t7\t-1.000000\n"),
    Case("correlation_matrix", """{"method":"spearman"}""", Seq(src("1\t10\n2\t30\n3\t20\n")), "1.000000\t0.500000\n0.500000\t1.000000\n"),
    Case("circos_cytobands", "{}", Seq(src("chr1\t0\t100\tp1\t0\t+\t0\t100\t255,0,10\n")), "band chr1 p1 p1 0 100 255,0,10\n"),
    Case("category_totals", """{"categories":["g1=a,b","g2=c"]}""", Seq(src("x\ty\na\t1.5\t-1\nb\t1\t2\nc\t0\t3\n")), "category\tx\ty\ng1\t2.5\t2\ng2\t0\t3\n"),
  )
}
