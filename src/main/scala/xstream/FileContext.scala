/*
 * Connects an operator to local files for one run: named input ports read files from disk, and the
 * single output port, result, writes to one OutputStream. Inputs can be read as raw bytes, as
 * Arrow record batches or as item references, and the file is opened anew on each call. Record and
 * item outputs hold back their final bytes until close runs, so close must follow the operator, or
 * the Arrow stream lacks its end marker and buffered items are never written. The companion object
 * resolves file: URIs to paths, describes files as items, and samples input files for inference
 * and preview.
 */
package xstream

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.{BufferedInputStream, ByteArrayInputStream, ByteArrayOutputStream, InputStream, OutputStream}
import java.net.URI
import java.nio.file.{Files, Path, Paths}
import org.apache.arrow.memory.RootAllocator
import java.nio.channels.Channels
import org.apache.arrow.vector.{VectorSchemaRoot, VectorUnloader}
import org.apache.arrow.vector.ipc.{ArrowStreamReader, ArrowStreamWriter, WriteChannel}
import org.apache.arrow.vector.ipc.message.{IpcOption, MessageSerializer}
import org.apache.arrow.vector.types.pojo.Schema
import org.apache.arrow.vector.util.Text
import org.apache.commons.csv.CSVFormat
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._
import scala.util.Using
import xstream.data.{Data, ItemReference, ItemReferences, ItemsViewSupport}
import xstream.execution.{OutputSample, PreviewLimits, StreamDescriptor}
import xstream.operator._

/** Runs an operator over files: each input port reads one file, and the `result` output goes to `out`. */
final class FileContext(val params: JsonNode, inputs: Map[String, Path], out: OutputStream) extends OperatorContext {
  /**
   * Actions that close runs, in the order the outputs were opened.
   */
  private val closing = ArrayBuffer.empty[() => Unit]

  def inputNames: Vector[String] = inputs.keys.toVector.sorted

  /**
   * Throws IllegalArgumentException for a port with no file. Each byteStream call opens a fresh
   * stream that the caller must close. The schema and foreachRecords methods open and close the
   * file themselves, and the root handed to f is reused for every batch, so f must copy anything
   * it keeps.
   */
  def input(name: String): InputPort = {
    val file = inputs.getOrElse(name, throw new IllegalArgumentException(s"missing input: $name"))
    new InputPort {
      def byteStream: InputStream = new BufferedInputStream(Files.newInputStream(file))
      def schema: Schema = FileContext.arrow(file)(_.getVectorSchemaRoot.getSchema)
      def foreachRecords(f: VectorSchemaRoot => Unit): Unit =
        FileContext.arrow(file) { reader => while (reader.loadNextBatch()) f(reader.getVectorSchemaRoot) }
      def foreachItem(f: ItemReference => Unit): Unit = Using.resource(byteStream)(ItemReferences.foreach(_)(f))
    }
  }

  /**
   * The only output name allowed is result; any other name fails require, and Main prints that
   * message without its prefix.
   */
  private def result(name: String): Unit = require(name == "result", s"unknown output: $name")

  def bytesOutput(name: String, format: String): BytesOutput = {
    result(name)
    new BytesOutput { def byteStream: OutputStream = out }
  }

  /**
   * The schema message is written at once. Each later batch is unloaded from the caller's root,
   * written, and its buffers released, while the end-of-stream marker waits for close.
   */
  def recordsOutput(name: String, schema: Schema): RecordsOutput = {
    result(name)
    // Each batch is serialized from the operator's own root, so no buffer changes allocator.
    val channel = new WriteChannel(Channels.newChannel(out))
    MessageSerializer.serialize(channel, schema)
    closing += (() => ArrowStreamWriter.writeEndOfStream(channel, IpcOption.DEFAULT))
    batch => {
      val unloaded = new VectorUnloader(batch).getRecordBatch
      try MessageSerializer.serialize(channel, unloaded) finally unloaded.close()
    }
  }

  /**
   * Items are held in memory and written as one Arrow items stream only when close runs.
   */
  def itemsOutput(name: String): ItemsOutput = {
    result(name)
    val items = ArrayBuffer.empty[ItemReference]
    closing += (() => ItemReferences.write(items, out))
    item => items += item
  }

  /**
   * The selection is checked first, so an unknown mode throws before any disk access. An items
   * view is built fully in memory before use sees it, and a bytes view needs a regular file.
   */
  def openItem(uri: String, view: String, selection: JsonNode)(use: InputStream => Unit): Unit = {
    val path = FileContext.path(uri)
    view match {
      case "items" =>
        val s = new ItemsViewSupport().selection(selection)
        val items =
          if (s.path("mode").asText == "folder") {
            require(Files.isDirectory(path), s"not a folder: $uri")
            // Files.walk yields the root itself, which is dropped here. Both streams hold
            // directory handles, hence the finally, and sorting the entries by path makes the
            // listing order stable.
            val entries = if (s.path("recursive").asBoolean) Files.walk(path) else Files.list(path)
            try entries.iterator.asScala.filter(_ != path).toVector.sorted.map(FileContext.item) finally entries.close()
          } else {
            val column = s.path("uri_column").asText
            Using.resource(Files.newBufferedReader(path)) { reader =>
              // The first CSV row is the header. Every later row gives one URI, which
              // FileContext.item validates and requires to use the file scheme.
              val parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(reader)
              require(parser.getHeaderNames.contains(column), s"CSV has no column $column")
              parser.iterator.asScala.map(r => FileContext.item(r.get(column))).toVector
            }
          }
        val bytes = new ByteArrayOutputStream()
        ItemReferences.write(items, bytes)
        use(new ByteArrayInputStream(bytes.toByteArray))
      case "bytes" =>
        require(Files.isRegularFile(path), s"no bytes view: $uri")
        Using.resource(new BufferedInputStream(Files.newInputStream(path)))(use)
      case _ => throw new IllegalArgumentException(s"unsupported view: $view")
    }
  }

  /**
   * Only views the item lists can be opened; the selection passed on is an empty JSON object.
   */
  def openItem(item: ItemReference, view: String)(use: InputStream => Unit): Unit = {
    require(item.views.contains(view), s"${item.uri} has no $view view")
    openItem(item.uri, view, Data.mapper.createObjectNode())(use)
  }

  /** Ends the outputs that were opened, so the result stream is complete. */
  def close(): Unit = { closing.foreach(_()); out.flush() }
}

object FileContext {
  /**
   * Returns the text after the last dot, lower-cased: Reads.FASTQ gives fastq and a.tar.gz gives
   * gz. A leading dot (.bashrc), a trailing dot, or no dot at all gives bytes.
   */
  def format(name: String): String = {
    val dot = name.lastIndexOf('.')
    if (dot > 0 && dot < name.length - 1) name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT) else "bytes"
  }

  /** Serves `file:` URIs only. */
  def path(uri: String): Path = {
    ItemReferences.validate(uri)
    val u = new URI(uri)
    require(u.getScheme == "file", s"only file: URIs are served: $uri")
    Paths.get(u)
  }

  /** Files are kind `file` with the `bytes` view; folders are kind `folder` with the `items` view. */
  def item(uri: String): ItemReference = item(path(uri))

  def item(p: Path): ItemReference =
    if (Files.isDirectory(p)) ItemReference(p.toUri.toString, "folder", "items", Vector("items"))
    else ItemReference(p.toUri.toString, "file", format(p.getFileName.toString), Vector("bytes"))

  /**
   * Each call gets a fresh allocator. The reader is closed before the allocator because Arrow will
   * not close an allocator while its buffers are still held.
   */
  def arrow[T](file: Path)(use: ArrowStreamReader => T): T = {
    val allocator = new RootAllocator()
    val reader = new ArrowStreamReader(new BufferedInputStream(Files.newInputStream(file)), allocator)
    try use(reader) finally { reader.close(); allocator.close() }
  }

  /** An input file's descriptor: `.arrow` files hold records, or items under the items schema; any other file holds bytes. */
  def descriptor(file: Path, limits: PreviewLimits): StreamDescriptor =
    if (file.getFileName.toString.endsWith(".arrow")) arrow(file) { reader =>
      val schema = reader.getVectorSchemaRoot.getSchema
      val rows = ArrayBuffer.empty[JsonNode]
      // Whole batches are read while at most maxRows rows are held, so this can overshoot. With
      // maxRows 100 and 64-row batches it stops at 128 rows, and bounded then trims to 100 and
      // marks the sample truncated.
      while (rows.size <= limits.maxRows && reader.loadNextBatch()) {
        val root = reader.getVectorSchemaRoot
        (0 until root.getRowCount).foreach(i => rows += json(root, i))
      }
      val (kind, format) = if (schema == ItemReferences.schema) ("items", "items") else ("records", "arrow")
      val view = if (kind == "items") Some(new ItemsViewSupport().descriptor(schema)) else None
      StreamDescriptor(Set(kind), Set(format), Some(schema), "known", view, Some(OutputSample(kind, format, rows.toVector).bounded(limits)))
    } else {
      // Reading one byte past maxBytes lets bounded tell a file of exactly maxBytes from a longer
      // one, which is cut and marked truncated.
      val head = Using.resource(Files.newInputStream(file))(_.readNBytes(limits.maxBytes + 1))
      val f = format(file.getFileName.toString)
      val sample = OutputSample("bytes", f, data = head.toVector).bounded(limits)
      // A cut sample ends just after its last line break, so no operator reads a partial line as a record.
      val end = sample.data.lastIndexWhere(b => b == '\n' || b == '\r') + 1
      StreamDescriptor(Set("bytes"), Set(f), None, "known", None, Some(if (sample.truncated && end > 0) sample.copy(data = sample.data.take(end)) else sample))
    }

  /** One row as a JSON object keyed by column name. */
  def json(root: VectorSchemaRoot, i: Int): JsonNode = {
    val row: ObjectNode = Data.mapper.createObjectNode()
    root.getFieldVectors.asScala.foreach { v =>
      // Arrow Text becomes a string, and numbers, booleans and byte arrays go to Jackson as they
      // are. Any other value, such as a date, is stored by its toString.
      val value = v.getObject(i) match {
        case null => null
        case t: Text => t.toString
        case x @ (_: Number | _: java.lang.Boolean | _: Array[Byte]) => x
        case x => x.toString
      }
      row.set[JsonNode](v.getName, Data.mapper.valueToTree[JsonNode](value))
    }
    row
  }
}
