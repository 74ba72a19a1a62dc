/*
 * Checks the command line's error paths and edge rules. These cover parameter validation messages,
 * line endings, and infer and preview output for byte, paired and records operators, including
 * preview limits and typed Arrow columns. They also cover join modes, merge typing, CSV schema
 * options, read-only SQL, item sources, input-port matching and start-up failures. Every failure
 * goes through fails, which expects exit code 1 and exactly one "error: message" line on stderr.
 */
package xstream

import java.nio.file.Files
import java.util.stream.Stream
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.{DateMilliVector, DecimalVector, VectorSchemaRoot}
import org.apache.arrow.vector.ipc.ArrowStreamWriter
import org.apache.arrow.vector.types.DateUnit
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, FieldType, Schema}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{DynamicTest, Test, TestFactory}
import scala.jdk.CollectionConverters._
import Case.{ref, src}

class RulesTest {
  /**
   * Compares exit code and the whole stderr text together. Rewording any error message breaks
   * these tests, while stdout is not checked.
   */
  private def fails(r: Cli.Result, message: String): Unit = assertEquals((1, s"error: $message\n"), (r.code, r.err))

  /** Each parameter rule once: the contract's types, bounds and enums, then each operation's and family's own checks. */
  @TestFactory def parameterValidation(): Stream[DynamicTest] = Vector(
    ("reverse_lines", """{"x":1}""", "unknown parameter"),
    ("number_lines", """{"width":"2"}""", "integer parameter outside allowed bounds"),
    ("number_lines", """{"width":65}""", "integer parameter outside allowed bounds"),
    ("number_lines", """{"style":"xx"}""", "unsupported parameter value"),
    ("sort_lines", """{"numeric":1}""", "parameter must be boolean"),
    ("grep_lines", """{"pattern":"a\nb"}""", "invalid text parameter"),
    ("arrange_columns", """{"names":"id"}""", "invalid parameter array"),
    ("find_and_replace", """{"find":""}""", "find must not be empty"),
    ("unfold_column", """{"separator":""}""", "separator must not be empty"),
    ("arrange_columns", """{"names":["a","a"]}""", "names must be nonempty and unique"),
    ("fixed_width_to_tabular", """{"widths":[]}""", "widths must be nonempty and fit line budget"),
    ("find_subsequences", """{"pattern":"XZ"}""", "invalid IUPAC motif"),
    ("motif_flank_counts", """{"motifs":["a=b=c"]}""", "motifs must be [name=]literal DNA"),
    ("recurring_lines", s"""{"text":"${"x" * 200}","times":100000}""", "repeat output exceeds 16 MiB characters"),
    ("vcf_to_pgsnp", """{"sample_column":5}""", "VCF sample_column must be zero or at least 10"),
    ("interval_overlap", """{"columns":[1,2,3]}""", "four coordinate columns required"),
    ("bed_slop", """{"chromosomes":["c=0"]}""", "invalid chromosome length"),
    ("fastq_filter_quality", """{"minimum_length":5,"maximum_length":3}""", "maximum length below minimum"),
    ("seqtk_hety", """{"window":2,"starts":3}""", "window starts exceed window size"),
    ("seqtk_subseq", """{"regions":["x:3:1"]}""", "invalid region interval"),
    ("correlation_matrix", """{"columns":[1]}""", "at least two unique columns required"),
    ("category_totals", """{"categories":["a=x","b=x"]}""", "categories and member assignments must be unique"),
    ("vcf_rename_samples", """{"renames":["A"]}""", "renames must be old=new"),
    ("sam_reheader", """{"header_lines":["@XX\tfoo"]}""", "invalid replacement header"),
    ("sam_calmd", """{"reference":"c=AXG"}""", "reference must be ACGTN"),
    ("emboss_cutseq", """{"start":3,"end":2}""", "end before start"),
    ("emboss_splitter", """{"size":2,"overlap":2}""", "overlap must be smaller than window"),
    ("emboss_oddcomp", """{"minimum_counts":["B=1"]}""", "count must be standard residue=integer"),
    ("emboss_palindrome", """{"minimum_stem":5,"maximum_stem":4}""", "maximum stem below minimum"),
    ("emboss_cai", """{"weights":["TAA=1"]}""", "sense codon=weight required"),
    ("linear_regression", """{"response_column":1}""", "response cannot be predictor"),
    ("jq_path", """{"pointer":"a"}""", "expected a JSON Pointer"),
    ("table_to_geojson", """{"latitude_column":2}""", "coordinate columns must differ"),
    ("cut_columns", """{"columns":"c2-c1"}""", "invalid or excessive column range"),
    ("change_case", """{"casing":"title"}""", "casing must be upper or lower"),
    ("trim", """{"start":3,"end":2}""", "start must be positive and end zero or at least start"),
    ("vcf_extract", """{"region":"chr1:5..2"}""", "region coordinates must be positive and ordered"),
    ("sam_filter_flags", """{"require_flags":4,"exclude_flags":4}""", "required and excluded flags overlap"),
    ("fastq_to_fasta", """{"encoding":"x"}""", "unsupported quality encoding"),
    ("csv_parser", """{"delimiter":";;"}""", "delimiter must be one character"),
    ("filter", "{}", "missing or unexpected parameters"),
  ).map { case (operator, params, message) =>
    // Every rule runs with one source input "x\n", so each rejection comes from the parameters
    // alone. The test name includes the params, which keeps repeated operators such as
    // number_lines distinct.
    DynamicTest.dynamicTest(s"$operator $params", () => fails(Cli.run(operator, params, src("x\n")), message))
  }.asJava.stream
  /** LF, CR and CRLF each end one line and a last line needs no terminator, in each of the line readers; malformed UTF-8 fails. */
  @Test def lineReaders(): Unit = {
    // Mixes CRLF, a lone CR, LF, an empty line and an unterminated last line, which readers must
    // see as the five lines a, b, c, empty and d.
    val text = "a\r\nb\rc\n\nd"
    assertEquals("d\n\nc\nb\na\n", Cli.run("reverse_lines", "{}", src(text)).text)
    assertEquals("a\nb\nc\n\nd\n", Cli.run("convert_delimiters", "{}", src(text)).text)
    // trim's expected output has no empty line, unlike the two readers above.
    assertEquals("a\nb\nc\nd\n", Cli.run("trim", "{}", src(text)).text)
    assertEquals(">t1\nAC\n>t2\nGG\n", Cli.run("tabular_to_fasta", "{}", src("t1\tAC\r\nt2\tGG\r")).text)
    // The FASTQ record mixes CRLF, CR and LF, and its quality line II has no terminator.
    assertEquals(">r\nAC\n", Cli.run("fastq_to_fasta", """{"encoding":"sanger33"}""", src("@r\r\nAC\r+\nII")).text)
    // The byte -1 (0xFF) is never valid UTF-8. The expected error is the decoder's own exception
    // text.
    val bad = Files.write(Cli.dir().resolve("bad.txt"), Array[Byte]('a', -1, '\n'))
    fails(Cli.exec("run", "reverse_lines", "{}", Seq("source" -> bad)), "java.nio.charset.MalformedInputException: Input length = 1")
  }

  @Test def inferAndPreviewOfAByteOperator(): Unit = {
    // infer prints one JSON line per output with its status, representations and formats.
    assertEquals("""{"output":"result","status":"known","representations":["bytes"],"formats":["text"]}""" + "\n", Cli.run("infer", "reverse_lines", "{}", src("a\n")).text)
    // width 0 falls below the allowed bounds, and infer rejects it before reading any input.
    fails(Cli.run("infer", "number_lines", """{"width":0}""", src("a\n")), "integer parameter outside allowed bounds")
    // The sample stops at 64 KiB, and the output at 64 KiB too.
    assertEquals("== result (bytes, text, truncated: true)\n" + "x" * 65536 + "\n", Cli.run("preview", "reverse_lines", "{}", src("x" * 70000 + "\n")).text)
  }

  @Test def inferAndPreviewOfAPairedOperator(): Unit = {
    // A paired operator infers its bed output only when both reference and source are given.
    assertEquals("""{"output":"result","status":"known","representations":["bytes"],"formats":["bed"]}""" + "\n",
      Cli.run("infer", "bed_intersect", "{}", ref("c\t0\t9\n"), src("c\t5\t20\n")).text)
    fails(Cli.run("infer", "bed_intersect", "{}", src("c\t5\t20\n")), "reference and source required")
    // Not truncated: c 0-9 and c 5-20 overlap on 5-9, far below the limits.
    assertEquals("== result (bytes, bed, truncated: false)\nc\t5\t9\n", Cli.run("preview", "bed_intersect", "{}", ref("c\t0\t9\n"), src("c\t5\t20\n")).text)
    // 70 KB of input is cut back to its last whole line within 64 KiB, and the output at 64 KiB.
    val many = (0 until 6000).map(i => s"c\t$i\t${i + 1}\n").mkString
    // 6000 one-base reference intervals, all overlapped by c 0-5000 with window 0, produce far
    // more than 64 KiB of output.
    val r = Cli.run("preview", "bed_window", """{"window":0}""", ref(many), src("c\t0\t5000\n")).text
    val header = "== result (bytes, bed, truncated: true)\n"
    // Checks the first paired line, 15 characters long, and the total length. The length is the
    // header, 65536 sample bytes and one newline after the sample, the same layout as the
    // reverse_lines preview above.
    assertEquals((header + "c\t0\t5000\tc\t0\t1\n", header.length + 65536 + 1), (r.take(header.length + 15), r.length))
  }

  @Test def inferAndPreviewOfARecordsOperator(): Unit = {
    // CSV columns a and b are inferred as Utf8 from the header.
    assertEquals("""{"output":"result","status":"known","representations":["records"],"formats":["arrow"],"schema":"Schema<a: Utf8, b: Utf8>"}""" + "\n",
      Cli.run("infer", "csv_parser", "{}", src("a,b\n1,2\n", "in.csv")).text)
    val rows = (0 until 150).map(i => s"$i\n").mkString
    // 150 rows pass filter condition 1, yet the preview shows only the first 100 and marks them
    // truncated.
    assertEquals("== result (records, arrow, truncated: true)\n" + (0 until 100).map(i => s"""{"n":"$i"}""" + "\n").mkString,
      Cli.run("preview", "filter", """{"condition":"1"}""", src("n\n" + rows, "in.arrow")).text)
  }

  /** Decimal and date cells go through the preview sample as JSON: 5.00 comes back as 5 and still fits scale 2. */
  @Test def previewOfDecimalAndDateColumns(): Unit = {
    val allocator = new RootAllocator()
    // Builds an Arrow stream by hand with a decimal(10,2) column and a millisecond date column,
    // types that csv_parser cannot produce.
    val root = VectorSchemaRoot.create(new Schema(java.util.List.of(new Field("price", FieldType.nullable(new ArrowType.Decimal(10, 2, 128)), null),
      new Field("day", FieldType.nullable(new ArrowType.Date(DateUnit.MILLISECOND)), null))), allocator)
    root.getVector(0).asInstanceOf[DecimalVector].setSafe(0, new java.math.BigDecimal("5.00"))
    // 86400000 ms is exactly one day after the epoch, shown below as 1970-01-02T00:00.
    root.getVector(1).asInstanceOf[DateMilliVector].setSafe(0, 86400000L)
    root.setRowCount(1)
    val file = Cli.dir().resolve("typed.arrow")
    val out = Files.newOutputStream(file)
    val writer = new ArrowStreamWriter(root, null, out)
    // start, writeBatch and end must run in that order before the stream is closed. The root and
    // allocator are closed only after writing.
    writer.start(); writer.writeBatch(); writer.end(); out.close(); root.close(); allocator.close()
    assertEquals("== result (records, arrow, truncated: false)\n" + """{"price":5,"day":"1970-01-02T00:00"}""" + "\n",
      Cli.exec("preview", "filter", """{"condition":"1"}""", Seq("source" -> file)).text)
  }

  @Test def categoryTotalsRejectsAValueThatUnderflows(): Unit =
    // 1e-400 is smaller than any nonzero double, so category_totals rejects it instead of reading
    // zero.
    fails(Cli.run("category_totals", """{"categories":["g=a"]}""", src("x\na\t1e-400\n")), "magnitude underflows double range")

  @Test def joinModes(): Unit = {
    val tables = Seq(("left", "l.arrow", "k,v\n1,a\n2,b\n"), ("right", "r.arrow", "k,w\n1,c\n3,d\n"))
    // Left and right share only k, so the right column keeps the name w, unlike RecordsCases' join
    // where both sides have v.
    def join(mode: String) = Cli.run("join", s"""{"joinMode":"$mode","correlationColumn":"k"}""", tables*).rows
    val (one, two, three) = ("""{"k":"1","v":"a","w":"c"}""", """{"k":"2","v":"b","w":null}""", """{"k":"3","v":null,"w":"d"}""")
    assertEquals(Vector(one), join("inner"))
    assertEquals(Vector(one, two), join("left"))
    assertEquals(Vector(one, three), join("right"))
    assertEquals(Vector(one, two, three), join("full_outer"))
    // "outer" is not one of the four accepted modes, even though full_outer is.
    fails(Cli.run("join", """{"joinMode":"outer","correlationColumn":"k"}""", tables*), "joinMode must be inner, left, right or full_outer")
  }

  @Test def mergeTakesTheTypeBesideANullColumn(): Unit = {
    val d = Cli.dir()
    // NULL AS c gives the left table a column with no value type. The t.arrow name makes Cli parse
    // the CSV into Arrow first.
    val left = Files.write(d.resolve("l.arrow"), Cli.run("execute_sql", """{"viewName":"t","sql":"SELECT k, NULL AS c FROM t"}""", src("k\n1\n", "t.arrow")).out)
    val right = Files.write(d.resolve("r.arrow"), Cli.run("csv_parser", "{}", src("k,c\n2,x\n", "r.csv")).out)
    // merge takes Utf8 for c from the right table instead of keeping the null type.
    assertEquals("""{"output":"result","status":"known","representations":["records"],"formats":["arrow"],"schema":"Schema<k: Utf8, c: Utf8>"}""" + "\n",
      Cli.exec("infer", "merge", "{}", Seq("left" -> left, "right" -> right)).text)
    assertEquals(Vector("""{"k":"1","c":null}""", """{"k":"2","c":"x"}"""), Cli.exec("run", "merge", "{}", Seq("left" -> left, "right" -> right)).rows)
  }

  @Test def csvHeaderAndDeclaredSchema(): Unit = {
    // Without a header, columns are named _0 and _1 by position.
    assertEquals(Vector("""{"_0":"1","_1":"2"}""", """{"_0":"3","_1":"4"}"""), Cli.run("csv_parser", """{"header":false}""", src("1,2\n3,4\n", "in.csv")).rows)
    assertEquals(Vector("""{"a":"1","b":"2"}"""), Cli.run("csv_parser", """{"header":false,"schema":"a,b"}""", src("1,2\n", "in.csv")).rows)
    // Without a header a declared schema fixes the columns before any sample is read.
    assertTrue(Cli.run("infer", "csv_parser", """{"header":false,"schema":"a,b"}""", src("1,2,3\n", "in.csv")).text.contains("\"schema\":\"Schema<a: Utf8, b: Utf8>\""))
    // The second row has one field against two header columns.
    fails(Cli.run("csv_parser", "{}", src("a,b\n1\n", "in.csv")), "CSV row width differs from schema")
  }

  @Test def sqlRefusesWrites(): Unit = {
    val table = src("k\n1\n2\n", "in.arrow")
    // A plain DELETE is refused by the statement check with the operator's own message.
    fails(Cli.run("execute_sql", """{"viewName":"t","sql":"DELETE FROM t"}""", table), "only read-only SELECT/WITH queries are allowed")
    // A WITH prefix passes the statement check. The DELETE is then refused by SQLite itself, and
    // its exception text is the error.
    fails(Cli.run("execute_sql", """{"viewName":"t","sql":"WITH x AS (SELECT 1) DELETE FROM t"}""", table),
      "org.sqlite.SQLiteException: [SQLITE_READONLY] Attempt to write a readonly database (attempt to write a readonly database)")
    // Only the first statement of a condition runs, so a smuggled DELETE removes nothing.
    assertEquals(Vector("""{"k":"1"}""", """{"k":"2"}"""), Cli.run("filter", """{"condition":"1); DELETE FROM source; SELECT (1"}""", table).rows)
  }

  @Test def itemSources(): Unit = {
    val root = Cli.dir()
    Files.createDirectories(root.resolve("sub"))
    Files.writeString(root.resolve("sub").resolve("b.txt"), "abc")
    val uri = root.toUri.toString
    assertEquals(Vector(s"""{"uri":"${uri}sub/","kind":"folder","format":"items","views":"items"}""", s"""{"uri":"${uri}sub/b.txt","kind":"file","format":"txt","views":"bytes"}"""),
      Cli.run("folder_items_source", s"""{"uri":"$uri","recursive":true}""").rows)
    fails(Cli.run("folder_items_source", """{"uri":"relative/path"}"""), "uri must be an absolute URI: relative/path")
    fails(Cli.run("folder_items_source", s"""{"uri":"$uri","recursive":"yes"}"""), "recursive must be boolean")
    Files.writeString(root.resolve("list.csv"), "name\nx\n")
    // list.csv now has only a name column, so no uri column is found.
    fails(Cli.run("csv_items_source", s"""{"uri":"${uri}list.csv"}"""), "CSV has no column uri")
  }

  @Test def inputPortsMustMatch(): Unit = {
    // A byte operator given an extra reference port fails ByteStreamOperator's check that source
    // is its only input.
    fails(Cli.run("reverse_lines", "{}", src("a\n"), ref("b\n")), "expected source input")
    fails(Cli.run("bed_intersect", "{}", src("c\t0\t1\n")), "reference and source required")
    // merge needs both left and right, so a lone left port is rejected.
    fails(Cli.run("merge", "{}", ("left", "l.arrow", "a\n1\n")), "unexpected input ports")
  }
  @Test def startRefusesBadCommands(): Unit = {
    fails(Cli.run("no_such_operator", "{}"), "unknown operator: no_such_operator")
    // A missing input file is reported before the operator runs.
    fails(Cli.exec("run", "reverse_lines", "{}", Seq("source" -> java.nio.file.Paths.get("/no/such/file"))), "no such file: /no/such/file")
    val err = new java.io.ByteArrayOutputStream()
    // A command with no operator or params exits with 2, not 1, and prints only the usage text on
    // stderr.
    assertEquals(2, Main.execute(Vector("run"), new java.io.ByteArrayOutputStream(), new java.io.PrintStream(err)))
    assertEquals(Main.usage + "\n", err.toString)
  }
}
