package xstream.data

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import java.io.{InputStream, OutputStream}
import java.net.URI
import java.nio.charset.StandardCharsets.UTF_8
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.{VarCharVector, VectorSchemaRoot}
import org.apache.arrow.vector.ipc.{ArrowStreamReader, ArrowStreamWriter}
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, Schema}
import scala.jdk.CollectionConverters._
import scala.util.Try

object Data {
  val mapper = new ObjectMapper()
}

/** What a stream holds: its representation and, for records and items, its Arrow schema. */
final case class DataDescriptor[T](representation: String, schema: Option[Schema])

trait DataConsumer[T] {
  def start(data: DataDescriptor[T]): Unit
  def accept(chunk: T): Unit
}

/** `bytes(0 until length)` is the chunk's content; the array may be reused for the next chunk. */
final case class ByteChunk(bytes: Array[Byte], length: Int)

object ArrowBlocks {
  val BlockSize = 64 * 1024

  /** Reads `stream` to its end in blocks and hands each to `consumer`. */
  def consume(stream: InputStream, consumer: DataConsumer[ByteChunk]): Unit = {
    consumer.start(DataDescriptor[ByteChunk]("bytes", None))
    val block = new Array[Byte](BlockSize)
    var n = stream.read(block)
    while (n >= 0) {
      if (n > 0) consumer.accept(ByteChunk(block, n))
      n = stream.read(block)
    }
  }
}

/** A reference to a file or folder: `views` names the ways it can be opened (`bytes`, `items`). */
final case class ItemReference(uri: String, kind: String, format: String, views: Vector[String])

/** An items stream is an Arrow IPC stream of `schema` rows; `views` is stored comma-joined. */
object ItemReferences {
  private val columns = Vector("uri", "kind", "format", "views")
  val schema = new Schema(columns.map(n => Field.notNullable(n, ArrowType.Utf8.INSTANCE)).asJava)

  def validate(uri: String): Unit =
    require(Try(new URI(uri)).toOption.exists(u => u.isAbsolute), s"uri must be an absolute URI: $uri")

  def foreach(items: InputStream)(f: ItemReference => Unit): Unit = {
    val allocator = new RootAllocator()
    val reader = new ArrowStreamReader(items, allocator)
    try {
      require(reader.getVectorSchemaRoot.getSchema == schema, "not an items stream")
      while (reader.loadNextBatch()) {
        val root = reader.getVectorSchemaRoot
        def text(c: String, i: Int) = new String(root.getVector(c).asInstanceOf[VarCharVector].get(i), UTF_8)
        (0 until root.getRowCount).foreach { i =>
          f(ItemReference(text("uri", i), text("kind", i), text("format", i), text("views", i).split(",").toVector.filter(_.nonEmpty)))
        }
      }
    } finally { reader.close(); allocator.close() }
  }

  def write(items: Iterable[ItemReference], out: OutputStream): Unit = {
    val allocator = new RootAllocator()
    val root = VectorSchemaRoot.create(schema, allocator)
    val writer = new ArrowStreamWriter(root, null, out)
    try {
      writer.start()
      items.grouped(128).foreach { batch =>
        root.allocateNew()
        batch.zipWithIndex.foreach { case (item, i) =>
          Vector(item.uri, item.kind, item.format, item.views.mkString(",")).zip(columns).foreach { case (v, c) =>
            root.getVector(c).asInstanceOf[VarCharVector].setSafe(i, v.getBytes(UTF_8))
          }
        }
        root.setRowCount(batch.size)
        writer.writeBatch()
      }
      writer.end()
      out.flush()
    } finally { root.close(); allocator.close() }
  }
}

/** The `items` view of a folder or a CSV file. */
class ItemsViewSupport {
  /** Checks a selection: `{"mode":"folder","recursive":bool}` or `{"mode":"csv","uri_column":name}`. */
  def selection(json: JsonNode): JsonNode = {
    json.path("mode").asText match {
      case "folder" => require(json.path("recursive").isBoolean, "folder selection needs recursive")
      case "csv" => require(json.path("uri_column").isTextual && json.path("uri_column").asText.nonEmpty, "csv selection needs uri_column")
      case m => throw new IllegalArgumentException(s"unsupported items selection mode: $m")
    }
    json
  }

  def descriptor(schema: Schema): DataDescriptor[ItemReference] = DataDescriptor("items", Some(schema))
}
