package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream, OutputStream}
import xstream.execution.{InferenceResult, OutputSample, PreviewLimits, StreamDescriptor}

/** A step of a stream graph: it infers its outputs, previews them on samples and processes real streams. */
trait Operator {
  def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult
  def previewOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode, limits: PreviewLimits): Map[String, OutputSample]
  def process(ctx: OperatorContext): Unit
}

/** An operator that reads connected inputs. */
trait TransformOperator extends Operator

/** An operator with no inputs. */
trait SourceOperator extends Operator

/** Turns the bytes of the `source` input into the bytes of the `result` output. */
abstract class ByteStreamOperator extends TransformOperator {
  def outputFormat: String
  def transform(input: InputStream, output: OutputStream, params: JsonNode): Unit

  def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult = {
    require(inputs.keySet == Set("source"), "expected source input")
    // An empty representation set passes as not yet known.
    require(inputs("source").representations.isEmpty || inputs("source").representations("bytes"), "bytes input required")
    InferenceResult(Map("result" -> StreamDescriptor(Set("bytes"), Set(outputFormat), None, "known")))
  }

  def previewOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode, limits: PreviewLimits): Map[String, OutputSample] = {
    object Full extends RuntimeException
    inferOutputs(inputs, params)
    val sample = inputs("source").sample.getOrElse(throw new IllegalArgumentException("Upstream sample unavailable: source"))
    require(sample.representation == "bytes", "bytes sample required")
    val bounded = sample.bounded(limits)
    val data = new ByteArrayOutputStream()
    var truncated = bounded.truncated
    // The first byte past maxBytes marks truncation and stops the transform.
    val output = new OutputStream {
      def write(b: Int): Unit = { if (data.size >= limits.maxBytes) { truncated = true; throw Full }; data.write(b) }
    }
    try transform(new ByteArrayInputStream(bounded.data.toArray), output, params) catch { case Full => () }
    Map("result" -> OutputSample("bytes", outputFormat, data = data.toByteArray.toVector, truncated = truncated))
  }

  def process(ctx: OperatorContext): Unit = {
    require(ctx.inputNames == Vector("source"), "expected source input")
    val input = ctx.input("source").byteStream
    try transform(input, ctx.bytesOutput("result", outputFormat).byteStream, ctx.params) finally input.close()
  }
}
