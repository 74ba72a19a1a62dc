package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import java.io.{InputStream, OutputStream}
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.types.pojo.Schema
import xstream.data.ItemReference

/** What a running operator sees: its parameters, connected inputs, outputs and the items it may open. */
trait OperatorContext {
  def params: JsonNode
  /** Connected input ports, in name order. */
  def inputNames: Vector[String]
  def input(name: String): InputPort
  def bytesOutput(name: String, format: String): BytesOutput
  def recordsOutput(name: String, schema: Schema): RecordsOutput
  def itemsOutput(name: String): ItemsOutput
  /** Opens `uri` through `view`, narrowed by `selection`, and hands the stream to `use`. */
  def openItem(uri: String, view: String, selection: JsonNode)(use: InputStream => Unit): Unit
  def openItem(item: ItemReference, view: String)(use: InputStream => Unit): Unit
}

trait InputPort {
  def byteStream: InputStream
  def schema: Schema
  def foreachRecords(f: VectorSchemaRoot => Unit): Unit
  def foreachItem(f: ItemReference => Unit): Unit
}

trait BytesOutput {
  def byteStream: OutputStream
  def write(bytes: Array[Byte]): Unit = byteStream.write(bytes)
}

trait RecordsOutput {
  def write(root: VectorSchemaRoot): Unit
}

trait ItemsOutput {
  def write(item: ItemReference): Unit
}
