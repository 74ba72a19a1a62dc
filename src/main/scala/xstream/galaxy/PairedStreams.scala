/*
 * Adapts a two-input text transformation to the operator interface, routing both batch processing
 * and previews through transformInputs into the subclass's runPair. Batch runs buffer each input
 * fully in memory, while previews run on bounded samples and stop at the byte limit. Each emitted
 * chunk rechecks cancellation and a cap of 16777216 characters.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import java.io._,java.nio.charset.StandardCharsets.UTF_8
import xstream.execution._,xstream.operator.OperatorContext

/** Two-input text transformation with internal budgets and cancellation checks. */
abstract class PairedStreams(op:String) extends ExtendedOperator(op):
  /** @return the two ordered input port names. */
  override def inputPorts: Vector[String]=Vector("reference","source")
  protected def runPair(reference:InputStream,source:InputStream,emit:String=>Unit,p:JsonNode):Unit
  /** @throws IllegalArgumentException because a pair is required. */
  final protected def run(i:InputStream,emit:String=>Unit,p:JsonNode):Unit=
    throw IllegalArgumentException("reference and source streams required")
  override def transformInputs(inputs:Map[String,InputStream],output:OutputStream,p:JsonNode):Unit=
    // The port set must match exactly, so a missing or extra input fails before anything is read.
    validate(p); active(); require(inputs.keySet==inputPorts.toSet,"reference and source required")
    val out=BufferedWriter(OutputStreamWriter(output,UTF_8))
    runPair(inputs("reference"),inputs("source"),{s=>active();require(s.length<=16777216,"output row budget exceeded");out.write(s)},p)
    // The writer is flushed but not closed, leaving the output stream with its owner; this flush
    // is skipped if runPair throws.
    active(); out.flush()
  override def inferOutputs(inputs:Map[String,StreamDescriptor],p:JsonNode):InferenceResult=
    validate(p); require(inputs.keySet==inputPorts.toSet,"reference and source required")
    // Inputs that declare no representations pass; all others must offer bytes.
    require(inputs.values.forall(d=>d.representations.isEmpty||d.representations("bytes")),"bytes inputs required")
    InferenceResult(Map("result"->StreamDescriptor(Set("bytes"),Set(format),None,"known")))
  override def previewOutputs(inputs:Map[String,StreamDescriptor],p:JsonNode,l:PreviewLimits):Map[String,OutputSample]=
    // signals that the preview byte limit was reached
    object Full extends RuntimeException
    inferOutputs(inputs,p)
    val samples=inputPorts.map(n=>n->inputs(n).sample.getOrElse(throw IllegalArgumentException(s"Upstream sample unavailable: $n"))).toMap
    require(samples.values.forall(_.representation=="bytes"),"bytes samples required")
    val data=ByteArrayOutputStream(); var truncated=samples.values.exists(_.truncated)
    // Throws Full once maxBytes is reached, which unwinds the transform to the catch below, so the
    // preview keeps the partial bytes marked as truncated.
    val output=new OutputStream{def write(b:Int):Unit={if data.size>=l.maxBytes then {truncated=true;throw Full}; data.write(b)}}
    try transformInputs(samples.map{case(n,s)=>n->ByteArrayInputStream(s.bounded(l).data.toArray)},output,p)
    catch case Full=>()
    Map("result"->OutputSample("bytes",format,data=data.toByteArray.toVector,truncated=truncated).bounded(l))
  override def process(c:OperatorContext):Unit=
    validate(c.params); require(c.inputNames==inputPorts,"reference and source required")
    val buffers=inputPorts.map{n=>
      // Reads in 8192-byte chunks, checking cancellation and an 8 MiB cap for each input, and
      // closes the stream even when reading fails.
      val in=c.input(n).byteStream; val b=ByteArrayOutputStream(); val chunk=Array.ofDim[Byte](8192); var count=0
      try while {count=in.read(chunk);count>=0} do {active();require(b.size.toLong+count<=8388608L,"input exceeds 8 MiB bytes");b.write(chunk,0,count)}
      finally in.close(); n->ByteArrayInputStream(b.toByteArray)}.toMap
    transformInputs(buffers,c.bytesOutput("result",format).byteStream,c.params)
