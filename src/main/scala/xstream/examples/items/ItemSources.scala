/*
 * Lists items as references without reading their bytes, and defines two operators that consume
 * such a list. The two sources share ItemCollectionSource: inference checks that there are no
 * inputs, that uri is text and that the subclass's selection object is valid. Process repeats
 * those checks, opens the uri with that selection and writes each reference to the "result" items
 * output. ItemInventory writes one text line per item, and ItemByteCount opens each item's bytes
 * and writes its byte total. No operator here returns preview samples.
 */
package xstream.examples.items

import com.fasterxml.jackson.databind.JsonNode
import xstream.data._
import xstream.execution.{InferenceResult, OutputSample, PreviewLimits, StreamDescriptor}
import xstream.operator.{OperatorContext, SourceOperator, TransformOperator}
import java.nio.charset.StandardCharsets

/** Emits ItemReferences over a selected subtree without opening item bytes. */
abstract class ItemCollectionSource extends SourceOperator {
  /**
   * Written into the selection object under "mode" and passed to openItem along with the other
   * selection fields.
   */
  protected def mode: String
  protected def selection(params: JsonNode): JsonNode

  /**
   * The selection is passed to ItemsViewSupport only for its checks, and the result is discarded;
   * the declared output is a single "result" stream of items that carries the item-reference
   * schema.
   */
  final override def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult = {
    require(inputs.isEmpty, "Source has no inputs")
    require(params.path("uri").isTextual, "uri is required")
    ItemReferences.validate(params.path("uri").asText())
    val s = selection(params)
    new ItemsViewSupport().selection(s)
    InferenceResult(Map("result" -> StreamDescriptor(
      Set("items"), Set("items"), None, "known", Some(new ItemsViewSupport().descriptor(ItemReferences.schema)))))
  }

  final override def previewOutputs(
      inputs: Map[String, StreamDescriptor],
      params: JsonNode,
      limits: PreviewLimits
  ): Map[String, OutputSample] = Map.empty

  final override def process(ctx: OperatorContext): Unit = {
    // Running inference again applies the same uri and selection checks before anything is opened
    // or written.
    inferOutputs(Map.empty, ctx.params)
    val output = ctx.itemsOutput("result")
    ctx.openItem(ctx.params.path("uri").asText(), "items", selection(ctx.params)) { items =>
      ItemReferences.foreach(items)(item => output.write(item))
    }
  }
}

object FolderItemsSource extends ItemCollectionSource {
  override protected val mode = "folder"
  override protected def selection(params: JsonNode): JsonNode = {
    // An absent recursive becomes false, so {} yields {"mode":"folder","recursive":false}; a
    // non-boolean such as "yes" is rejected.
    require(!params.has("recursive") || params.path("recursive").isBoolean, "recursive must be boolean")
    Data.mapper.createObjectNode()
      .put("mode", mode)
      .put("recursive", params.path("recursive").asBoolean(false))
  }
}

object CsvItemsSource extends ItemCollectionSource {
  override protected val mode = "csv"
  override protected def selection(params: JsonNode): JsonNode = {
    // An absent uri_column falls back to "uri", and an empty string is rejected;
    // {"uri_column":"path"} yields {"mode":"csv","uri_column":"path"}.
    require(
      !params.has("uri_column") ||
        (params.path("uri_column").isTextual && params.path("uri_column").asText().nonEmpty),
      "uri_column must be a nonempty string"
    )
    Data.mapper.createObjectNode()
      .put("mode", mode)
      .put("uri_column", params.path("uri_column").asText("uri"))
  }
}

/** Minimal item-consuming operator: writes the uri, kind and format of each item as a text line. */
object ItemInventory extends TransformOperator {
  override def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult = {
    // The input must be exactly one stream named source, and its representations must equal
    // exactly Set("items").
    require(inputs.keySet == Set("source") && inputs("source").representations == Set("items"), "expected source items input")
    InferenceResult(Map("result" -> StreamDescriptor(Set("bytes"), Set("text"), None, "known", None)))
  }

  override def previewOutputs(
      inputs: Map[String, StreamDescriptor],
      params: JsonNode,
      limits: PreviewLimits
  ): Map[String, OutputSample] = Map.empty

  override def process(ctx: OperatorContext): Unit = {
    val output = ctx.bytesOutput("result", "text")
    ctx.input("source").foreachItem { item =>
      // Each item produces one tab-separated line, uri, kind and format, terminated by a newline.
      output.write(s"${item.uri}\t${item.kind}\t${item.format}\n".getBytes(StandardCharsets.UTF_8))
    }
  }
}

/** Opens item bytes and writes a byte count per item; folders without a bytes view are skipped. */
object ItemByteCount extends TransformOperator {
  override def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult =
    // Shares ItemInventory's input contract and single text output.
    ItemInventory.inferOutputs(inputs, params)

  override def previewOutputs(
      inputs: Map[String, StreamDescriptor],
      params: JsonNode,
      limits: PreviewLimits
  ): Map[String, OutputSample] = Map.empty

  override def process(ctx: OperatorContext): Unit = {
    val output = ctx.bytesOutput("result", "text")
    ctx.input("source").foreachItem { item =>
      // Items that are not folders are always opened, while a folder is opened only when its views
      // include bytes; skipped folders produce no line.
      if (item.kind != "folder" || item.views.exists(_.contains("bytes"))) {
        var count = 0L
        ctx.openItem(item, "bytes") { implicit stream =>
          ArrowBlocks.consume(stream, new DataConsumer[ByteChunk] {
            override def start(data: DataDescriptor[ByteChunk]): Unit = ()
            // addExact throws on Long overflow rather than wrapping to a negative total.
            override def accept(chunk: ByteChunk): Unit = count = Math.addExact(count, chunk.length.toLong)
          })
        }
        // Written after openItem returns, so the count covers every chunk; chunks of 10 and 5
        // bytes give "uri\t15".
        output.write(s"${item.uri}\t$count\n".getBytes(StandardCharsets.UTF_8))
      }
    }
  }
}
