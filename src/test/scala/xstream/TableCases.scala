/*
 * Lists the tabular-operation cases as Case values: an operation name, JSON options, src and ref
 * inputs, and the exact expected output text. The table covers transposing, joining, summarising,
 * regression and rendering to SVG or GeoJSON. Numbers in the expected output are printed with six
 * decimals unless the case shows otherwise. Where two inputs are used, the ref input comes first
 * in the sequence.
 */
package xstream

import Case.{ref, src}

/**
 * A single immutable table with no other members.
 */
object TableCases {
  /**
   * numeric_summary on column 2 reads 1, 2, 4 and 5. Their sum is 12, the mean is 3, and the
   * median averages the middle pair 2 and 4 to give 3. summary_statistics skips the header line,
   * the NA value and the empty cell, leaving 1, 3 and 4: sum 8 and mean 2.666667. A full
   * join_files_by_id fills the missing side with "." pairs, so k2 has only src fields and k3 only
   * ref fields. concatenate_text adds the missing final newline to "s1\ns2" before appending the
   * ref lines.
   */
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
    Case("filter_tabular", """{"skip":1,"columns":[3,1],"append_number":true}""", Seq(src("h\tx\ty\n#c\na\tb\tc\nd\te\tf\n")), "c\ta\t1\nf\td\t2\n"),
    Case("table_compute", """{"function":"log10"}""", Seq(src("name\tv\na\t100\nb\t1\n")), "name\tv\na\t2.000000\nb\t0.000000\n"),
    Case("summary_statistics", """{"column":2}""", Seq(src("#h\nx\t1\ny\tNA\nz\t3\nw\t4\nv\t\n")),
      "#sum\tmean\tstdev\t0%\t25%\t50%\t75%\t100%\n8.000000\t2.666667\t1.527525\t1.000000\t2.000000\t3.000000\t3.500000\t4.000000\n"),
    Case("table_to_geojson", "{}", Seq(src("lat\tlon\tname\n52.5\t13.4\tBerlin\n")),
      """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Point","coordinates":[13.4,52.5]},"properties":{"name":"Berlin"}}]}""" + "\n"),
    Case("jq_path", "{}", Seq(src("{\"a\":[1,{\"b\":2}]}\n\n{\"c\":1}\n")), "{\"b\":2}\nnull\n"),
    Case("draw_stacked_barplot", "{}", Seq(src("cat\tx\ty\nA\t1\t3\nB\t1\t0\n")),
      """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 340 358" role="img">
        |<title>Stacked counts by criterion</title>
        |<rect x="42" y="179.333333" width="66" height="76.666667" fill="#2563eb"><title>A: 1.0</title></rect>
        |<rect x="42" y="102.666667" width="66" height="76.666667" fill="#0f766e"><title>B: 1.0</title></rect>
        |<text x="42" y="276">x</text>
        |<rect x="162" y="26.000000" width="66" height="230.000000" fill="#2563eb"><title>A: 3.0</title></rect>
        |<rect x="162" y="26.000000" width="66" height="0.000000" fill="#0f766e"><title>B: 0.0</title></rect>
        |<text x="162" y="276">y</text>
        |<text x="42" y="310" fill="#2563eb">A</text>
        |<text x="42" y="328" fill="#0f766e">B</text>
        |</svg>
        |""".stripMargin),
    Case("concatenate_text", "{}", Seq(ref("r1\n"), src("s1\ns2")), "s1\ns2\nr1\n"),
  )
}
