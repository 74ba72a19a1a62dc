/*
 * Holds the column-text, SAM, VCF, Arrow record and item operator cases. Object initialization
 * writes a fresh folder holding a.txt of 5 bytes, sub/b.csv of 8 bytes, and list.csv pointing at
 * a.txt. The item cases expect URIs built from that folder, so their expected text depends on
 * these files.
 */
package xstream

import java.nio.file.Files
import Case.{ref, src}

object RecordsCases {
  private val root = Cli.dir()
  Files.writeString(root.resolve("a.txt"), "hello")
  Files.createDirectories(root.resolve("sub"))
  Files.writeString(root.resolve("sub").resolve("b.csv"), "12345678")
  // list.csv has name and uri columns. csv_items_source reads only the uri column, so its case
  // yields the single a.txt item.
  Files.writeString(root.resolve("list.csv"), s"name,uri\nA,${root.toUri}a.txt\n")
  private val uri = root.toUri.toString
  /**
   * Builds one expected item row as JSON. path is appended straight to uri, which ends in a slash
   * because the folder exists when toUri is called.
   */
  private def item(path: String, kind: String, format: String, view: String) =
    s"""{"uri":"$uri$path","kind":"$kind","format":"$format","views":"$view"}"""

  /**
   * make_windows cuts c 0-12 into 5-base windows 0-5 and 5-10 and drops the 2-base tail.
   * add_column with iterate numbers rows 5 and 6. sam_to_interval moves position 100 to 99 and
   * adds the 30 reference bases of 10M5I20M, ending at 129, while the unmapped r2 gives no row.
   * item_byte_count has no row for the sub/ folder. The left join names the right v column v_right
   * because both tables have v.
   */
  val all: Vector[Case] = Vector(
    Case("change_case", """{"columns":"c1,c3","delimiter":"comma"}""", Seq(src("ab,cd,ef,,\n")), "AB\tcd\tEF\t\t\n"),
    Case("condense_characters", """{"character":"space"}""", Seq(src("a   b  c\n")), "a b c\n"),
    Case("convert_delimiters", """{"character":"comma"}""", Seq(src(" a,,b ,c \n")), "a\tb \tc\n"),
    Case("cut_columns", """{"columns":"c3,c1-c2"}""", Seq(src("a\tb\tc\n#x\n\td\n")), "c\ta\tb\n.\t\td\n"),
    Case("merge_columns", """{"columns":"c1,c3"}""", Seq(src("a\tb\tc\n")), "a\tb\tc\tac\n"),
    Case("add_column", """{"value":"5","iterate":true}""", Seq(src("x\ny\n")), "x\t5\ny\t6\n"),
    Case("trim", """{"column":2,"start":2,"end":3}""", Seq(src("a\tACGTA\tz\n")), "a\tCG\tz\n"),
    Case("make_windows", """{"window_size":5}""", Seq(src("c\t0\t12\tn\n")), "c\t0\t5\tn\nc\t5\t10\tn\n"),
    Case("vcf_extract", """{"quality_operator":"ge","quality":20,"pass_only":true}""",
      Seq(src("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n1\t5\t.\tA\tG\t30\tPASS\t.\n1\t6\t.\tA\tG\t10\tPASS\t.\n1\t7\t.\tA\tG\t40\tq10\t.\n")),
      "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n1\t5\t.\tA\tG\t30\tPASS\t.\n"),
    Case("tabular_to_fasta", """{"title_columns":"1,3"}""", Seq(src(">a\tACGT\tx\nshort\n")), ">a_x\nACGT\n"),
    Case("sam_filter_flags", """{"require_flags":16,"exclude_flags":1024}""",
      Seq(src("@SQ\tSN:c\tLN:9\nr1\t16\tc\t1\t9\t4M\t*\t0\t0\tACGT\tIIII\nr2\t1040\tc\t1\t9\t4M\t*\t0\t0\tACGT\tIIII\nr3\t0\tc\t1\t9\t4M\t*\t0\t0\tACGT\tIIII\n")),
      "r1\t16\tc\t1\t9\t4M\t*\t0\t0\tACGT\tIIII\n"),
    Case("sam_to_interval", "{}", Seq(src("@SQ\tSN:c\tLN:99\nr1\t16\tc\t100\t9\t10M5I20M\t*\t0\t0\t*\t*\nr2\t4\t*\t0\t0\t*\t*\t0\t0\t*\t*\n")),
      "#chrom\tstart\tend\tstrand\tread_name\nc\t99\t129\t-\tr1\n"),
    Case("csv_parser", """{"delimiter":";"}""", Seq(src("a;b\n1;x\n", "in.csv")), """{"a":"1","b":"x"}"""),
    Case("csv_save", """{"header":false}""", Seq(src("a,b\n1,x\n2,\"y,z\"\n", "in.arrow")), "1,x\n2,\"y,z\"\n"),
    Case("merge", "{}", Seq(("left", "l.arrow", "a,b\n1,x\n"), ("right", "r.arrow", "b,c\ny,2\n")),
      """{"a":"1","b":"x","c":null}""" + "\n" + """{"a":null,"b":"y","c":"2"}"""),
    Case("join", """{"joinMode":"left","correlationColumn":"k"}""", Seq(("left", "l.arrow", "k,v\n1,a\n2,b\n"), ("right", "r.arrow", "k,v\n1,c\n")),
      """{"k":"1","v":"a","v_right":"c"}""" + "\n" + """{"k":"2","v":"b","v_right":null}"""),
    Case("filter", """{"condition":"v = 'b'"}""", Seq(src("k,v\n1,a\n2,b\n", "in.arrow")), """{"k":"2","v":"b"}"""),
    Case("execute_sql", """{"viewName":"t","sql":"SELECT k, COUNT(*) AS n FROM t GROUP BY k ORDER BY k"}""", Seq(src("k\nx\ny\nx\n", "in.arrow")),
      """{"k":"x","n":2}""" + "\n" + """{"k":"y","n":1}"""),
    Case("folder_items_source", s"""{"uri":"$uri"}""", Nil, item("a.txt", "file", "txt", "bytes") + "\n" + item("list.csv", "file", "csv", "bytes") + "\n" + item("sub/", "folder", "items", "items")),
    Case("csv_items_source", s"""{"uri":"${uri}list.csv"}""", Nil, item("a.txt", "file", "txt", "bytes")),
    Case("item_inventory", "{}", Seq(src(s"uri\n${uri}a.txt\n${uri}sub/\n", "in.items.arrow")), s"${uri}a.txt\tfile\ttxt\n${uri}sub/\tfolder\titems\n"),
    Case("item_byte_count", "{}", Seq(src(s"uri\n${uri}a.txt\n${uri}sub/\n${uri}sub/b.csv\n", "in.items.arrow")), s"${uri}a.txt\t5\n${uri}sub/b.csv\t8\n"),
  )
}
