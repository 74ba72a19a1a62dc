package xstream.examples.piflow

import java.io.{ByteArrayInputStream, InputStream, InputStreamReader, OutputStreamWriter}
import java.nio.charset.{CodingErrorAction, StandardCharsets}
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.types.pojo.{ArrowType, Schema}
import org.apache.commons.csv.{CSVFormat, CSVPrinter}
import scala.jdk.CollectionConverters._
import xstream.execution.{InferenceResult, StreamDescriptor}

import com.fasterxml.jackson.databind.JsonNode

private[piflow] object Csv {
  import Support._

  /**
   * Builds the one CSV format used for both reading and writing: a single-character delimiter
   * (default ","), empty lines kept as records, and "\n" between records.
   */
  def format(p: JsonNode): CSVFormat = {
    val delimiter = text(p, "delimiter", ",")
    require(delimiter.length == 1, "delimiter must be one character")
    CSVFormat.DEFAULT.builder()
      .setDelimiter(delimiter.charAt(0)).setIgnoreEmptyLines(false).setRecordSeparator("\n").get()
  }

  /**
   * Reads each option the same way execution will, so a bad header flag or a multi-character
   * delimiter fails here; only the parser accepts a "schema" option.
   */
  def validate(p: JsonNode, parser: Boolean): Unit = {
    params(p, Set(), if (parser) Set("header" , "delimiter" , "schema") else Set("header", "delimiter"))
    bool(p, "header", true)
    format(p)
    if (parser) {
      text(p, "schema", "")
    }
  }
}

class CsvParserOperator extends StreamOperator {
  import Support._

  protected override def bytesInput: Boolean = true

  protected def validate(p: JsonNode): Unit = Csv.validate(p, true)

  private def read(in: InputStream, p: JsonNode)(consume: (Schema, Iterator[Vector[AnyRef]]) => Unit): Unit = {
    // REPORT makes invalid UTF-8 raise an error instead of being silently replaced.
    val decoder = StandardCharsets.UTF_8.newDecoder
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
    val reader = new InputStreamReader(in, decoder)
    val parser = Csv.format(p).parse(reader)
    try {
      val rows = parser.iterator.asScala
      // The first record is read ahead because it may be either the header or the first data row.
      val first = if (rows.hasNext) Some(rows.next.asScala.toVector) else None
      val declared = text(p, "schema", "")
      val header = bool(p, "header", true)
      // With a header, names come from the first record, or from the declared schema when the
      // input is empty; without one, the declared schema wins, else positional names, e.g. a
      // three-field first row gives _0, _1, _2.
      val ns = if (header) first.getOrElse(columns(declared))
        else if (declared.nonEmpty) columns(declared)
        else first.toVector.flatMap(_.indices.map("_" + _))
      require(ns.nonEmpty && ns.forall(_.nonEmpty) && ns.distinct.size == ns.size,
        "CSV requires unique, nonempty columns")
      val s = schema(ns.map(field(_, ArrowType.Utf8.INSTANCE)))
      // The read-ahead record is put back in front of the data only when it was not a header.
      val values = (if (header) Iterator.empty else first.iterator) ++ rows.map(_.asScala.toVector)
      // Rows are checked lazily as the consumer pulls them, so width errors surface during
      // consumption, still inside the try that closes the parser.
      consume(s, values.map { r => check()
        require(r.size == ns.size, "CSV row width differs from schema")
        r.map(x => x: AnyRef)
      })
    } finally parser.close()
  }

  protected def infer(inputs: Map[String, StreamDescriptor], p: JsonNode): InferenceResult = {
    val declared = text(p, "schema", "")
    // A headerless input with a declared schema needs no sample to infer.
    if (!bool(p, "header", true) && declared.nonEmpty)
      return descriptor(Some(schema(columns(declared).map(field(_, ArrowType.Utf8.INSTANCE)))))
    inputs("source").sample match {
      case Some(s) if s.data.nonEmpty =>
        var result: Schema = null
        // The callback ignores the rows, so only the schema is derived; Option below turns an
        // unset result into None.
        read(new ByteArrayInputStream(s.data.toArray), p)((s , _) => result = s)
        descriptor(Option(result))
      case _ => descriptor(None)
    }
  }

  private[piflow] def execute(inputs: Map[String, Source], out: Sink, p: JsonNode): Unit =
    read(inputs("source").bytes, p) { (s, rows) => emitRows(s, rows, out.records(s)) }
}

object CsvParser extends CsvParserOperator

class CsvSaveOperator extends StreamOperator {
  import Support._

  protected def validate(p: JsonNode): Unit = Csv.validate(p, false)

  protected def infer(inputs: Map[String, StreamDescriptor], p: JsonNode): InferenceResult = {
    inputs("source").schema.foreach(s => fields(s).foreach(scalar))
    InferenceResult(Map("result" -> StreamDescriptor(Set("bytes"), Set("csv"), None, "known")))
  }

  private[piflow] def execute(inputs: Map[String, Source], out: Sink, p: JsonNode): Unit = {
    val in = inputs("source")
    val s = in.schema
    fields(s).foreach(scalar)
    val writer = new OutputStreamWriter(out.bytes(), StandardCharsets.UTF_8)
    val printer = new CSVPrinter(writer, Csv.format(p))
    if (bool(p, "header", true)) printer.printRecord(names(s).asJava)
    in.records { (r: VectorSchemaRoot) =>
      // Nulls become empty fields and Booleans print as True or False; other values pass through
      // unchanged.
      rows(r).foreach(row => printer.printRecord(row.map {
        case null => ""
        case b: Boolean => if (b) "True" else "False"
        case x => x
      }.asJava))
      // Flushing after each batch pushes its rows to the sink before the next batch arrives.
      printer.flush()
    }
    printer.flush()
  }
}

object CsvSave extends CsvSaveOperator
