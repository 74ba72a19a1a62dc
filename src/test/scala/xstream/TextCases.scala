/*
 * Lists the line- and column-editing cases, each an operation name, JSON options, one src input
 * and its exact expected text.
 */
package xstream

import Case.{ref, src}

/**
 * Holds only the all table.
 */
object TextCases {
  /**
   * number_lines starts at 9 with a step of 2. The blank line gets three spaces and uses no
   * number, so y is numbered 011. sort_lines reads "1e1" as 10 and keeps a before c on that tie.
   * find_and_replace turns "aaa" into "ba", so matches are taken left to right without
   * overlapping.
   */
  val all: Vector[Case] = Vector(
    Case("reverse_lines", "{}", Seq(src("a\nb\nc\n")), "c\nb\na\n"),
    Case("number_lines", """{"start":9,"increment":2,"width":3,"style":"rz"}""", Seq(src("x\n\ny\n")), "009\tx\n   \n011\ty\n"),
    Case("sort_lines", """{"column":2,"numeric":true,"header":1}""", Seq(src("h\tv\na\t10\nb\t9\nc\t1e1\n")), "h\tv\nb\t9\na\t10\nc\t1e1\n"),
    Case("sort_fields", "{}", Seq(src("\tz\ty\t\nc\tb\ta\n")), "y\tz\na\tb\tc\n"),
    Case("unique_lines", """{"ignore_case":true}""", Seq(src("b\nA\na\nB\nc\n")), "A\nb\nc\n"),
    Case("unique_consecutive", """{"count":true,"mode":"repeated"}""", Seq(src("a\na\nb\nc\nc\nc\n")), "2\ta\n3\tc\n"),
    Case("unfold_column", """{"column":2,"separator":","}""", Seq(src("k\tx,y\tz\n")), "k\tx\tz\nk\ty\tz\n"),
    Case("replace_text_in_column", """{"find":"a","replacement":"X","column":2,"skip_header":true}""", Seq(src("a\ta\nab\taba\n")), "a\ta\nab\tXbX\n"),
    Case("replace_text_in_line", """{"find":"AA","replacement":"-","ignore_case":true,"first_only":true}""", Seq(src("xaaAAaa\n")), "x-AAaa\n"),
    Case("find_and_replace", """{"find":"aa","replacement":"b"}""", Seq(src("aaa\n")), "ba\n"),
    Case("grep_lines", """{"pattern":"Ab","ignore_case":true,"invert":true}""", Seq(src("xab\nzz\nAB\n")), "zz\n"),
    Case("arrange_columns", """{"names":["c","a"]}""", Seq(src("a\tb\tc\n1\t2\t3\n")), "c\ta\tb\n3\t1\t2\n"),
    Case("add_line", """{"text":"end","position":"footer"}""", Seq(src("a\n")), "a\nend\n"),
    Case("recurring_lines", """{"text":"hi","times":3}""", Seq(src("ignored\n")), "hi\nhi\nhi\n"),
    Case("remove_columns_by_header", """{"names":["chrom","x"],"strip_prefix":"#"}""", Seq(src("#chrom\tx\ty\n1\t2\t3\n")), "y\n3\n"),
    Case("sort_columns_by_header", """{"key_column":2}""", Seq(src("b\tz\ta\n1\t2\t3\n")), "z\ta\tb\n2\t3\t1\n"),
    Case("add_input_name", """{"label":"s1","header":"name","prepend":true}""", Seq(src("h\nv\n")), "name\th\ns1\tv\n"),
    Case("fixed_width_to_tabular", """{"widths":[2,3],"pad_short":true}""", Seq(src("abxyz\ncd1\n")), "ab\txyz\ncd\t1\n"),
  )
}
