package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import java.nio.charset.StandardCharsets.UTF_8
import org.apache.arrow.vector.types.pojo.Schema
import xstream.data.DataDescriptor

/** Caps on what a preview keeps of each output. */
final case class PreviewLimits(maxRows: Int = 100, maxBytes: Int = 64 * 1024)

/** The head of one stream: bytes in `data`, or records as JSON objects keyed by column name in `rows`. */
final case class OutputSample(
    representation: String,
    format: String,
    rows: Vector[JsonNode] = Vector.empty,
    data: Vector[Byte] = Vector.empty,
    truncated: Boolean = false
) {
  /** Keeps at most maxRows rows, whose JSON text adds up to at most maxBytes, and at most maxBytes of data. */
  def bounded(limits: PreviewLimits): OutputSample = {
    var size = 0L
    val kept = rows.take(limits.maxRows).takeWhile { r => size += r.toString.getBytes(UTF_8).length; size <= limits.maxBytes }
    val bytes = data.take(limits.maxBytes)
    copy(rows = kept, data = bytes, truncated = truncated || kept.size < rows.size || bytes.size < data.size)
  }
}

/** What is known of a stream before it runs: its representations, formats, Arrow schema and a sample. */
final case class StreamDescriptor(
    representations: Set[String],
    formats: Set[String],
    schema: Option[Schema],
    status: String,
    view: Option[DataDescriptor[?]] = None,
    sample: Option[OutputSample] = None
)

final case class InferenceResult(outputs: Map[String, StreamDescriptor])
