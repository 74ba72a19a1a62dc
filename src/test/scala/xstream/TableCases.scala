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
    Case("linear_regression", "{}", Seq(src("1\t3\n2\t5\n3\t7\n4\t10\n")), "term\tcoefficient\nintercept\t0.500000\ncolumn_1\t2.300000\nr_squared\t0.988785\n"),
    Case("partial_r_square", """{"response_column":3,"predictor_columns":[1,2]}""", Seq(src("1\t2\t3\n2\t1\t4\n3\t4\t8\n4\t3\t9\n5\t6\t12\n")),
      "column\tpartial_r_squared\n1\t0.972856\n2\t0.859649\n"),
    Case("pca", "{}", Seq(src("1\t2\n2\t4\n3\t6\n")), "row\tPC1\tPC2\n1\t-2.236068\t0.000000\n2\t0.000000\t0.000000\n3\t2.236068\t0.000000\n"),
    Case("histogram", "{}", Seq(src("1\n2\n3\n5\n")), "lower\tupper\tcount\n1.000000\t3.000000\t2\n3.000000\t5.000000\t2\n"),
    Case("scatterplot", "{}", Seq(src("0\t0\n2\t4\n")),
      "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 640 420\"><path d=\"M40 20V380H620\" fill=\"none\" stroke=\"#64748b\"/>" +
        "<circle cx=\"40.000000\" cy=\"380.000000\" r=\"3\" fill=\"#0891b2\"/><circle cx=\"620.000000\" cy=\"20.000000\" r=\"3\" fill=\"#0891b2\"/></svg>\n"),
    Case("logistic_regression", "{}", Seq(src("1\t0\n2\t0\n3\t1\n4\t0\n5\t1\n6\t1\n")), "term\tcoefficient\nintercept\t-4.238823\ncolumn_1\t1.211092\n"),
    Case("statistical_hypothesis_testing", "{}", Seq(src("1\n2\n3\n4\n")),
      "n\tmean\tt_statistic\tdegrees_freedom\tp_value\n4\t2.500000\t0.774597\t3\t0.495025\n"),
    Case("join_files_by_id", """{"mode":"full"}""", Seq(ref("k1\tx\nk3\tz\n"), src("k1\ta\nk2\tb\n")), "k1\ta\tk1\tx\nk2\tb\t.\t.\n.\t.\tk3\tz\n"),
    Case("join_files_on_column_fuzzy", """{"distance_x1000":500}""", Seq(ref("1.0\tA\n1.4\tB\n3\tC\n"), src("1.3\ts\n5\tt\n")), "1.3\ts\t1.4\tB\t0.100000\n"),
  )
}
