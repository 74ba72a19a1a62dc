/*
 * Converts FASTQ input into FASTA records, or into lines of numeric quality scores, checking each
 * four-line record as it streams. An anonymous ByteStreamOperator does the reading and writing.
 * The outer operator validates the parameters with the same encoding check before forwarding
 * transform, inference, preview and processing to it. Records are read line by line from UTF-8
 * text through a one-character pushback reader. The thread's interrupt flag is polled along the
 * way so long inputs can be cancelled.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import java.io._
import java.nio.charset.{CodingErrorAction, StandardCharsets}
import java.util.concurrent.CancellationException
import scala.jdk.CollectionConverters._
import xstream.execution._
import xstream.operator.{ByteStreamOperator, OperatorContext, TransformOperator}

abstract class FastqOperator(qualityOutput: Boolean) extends TransformOperator {
  /**
   * Polled before and between records and every 4096 characters within a line; an interrupted
   * thread ends the run with CancellationException.
   */
  private def active(): Unit =
    if (Thread.currentThread().isInterrupted) throw new CancellationException("operator cancelled")

  private def encoding(p: JsonNode): String = {
    require(
      p != null && p.isObject && p.fieldNames.asScala.forall(_ == "encoding"),
      "only encoding is supported"
    )
    require(!p.has("encoding") || p.path("encoding").isTextual, "encoding must be text")
    // A missing encoding field defaults to solexa64; any key other than encoding is already
    // rejected above.
    val e = p.path("encoding").asText("solexa64")
    require(Set("solexa64", "sanger33", "integers")(e), "unsupported quality encoding")
    e
  }

  private val delegate: ByteStreamOperator =
    new ByteStreamOperator {
    override def transform(input: InputStream, output: OutputStream, p: JsonNode): Unit = {
    val e = encoding(p)
    active()
    // Reads one line ending in LF, CR or CRLF; None at end of input
    def readLine(reader: PushbackReader): Option[String] = {
      val out = new StringBuilder()
      var c = reader.read()
      if (c == -1) return None
      while (c != -1 && c != '\n' && c != '\r') {
        // Checks cancellation when the length is 0, 4096, 8192 and so on; the cap allows at most
        // 1048576 characters per line.
        if ((out.length & 4095) == 0) active()
        require(out.length < (1 << 20), "FASTQ line exceeds 1 MiB characters")
        out.append(c.toChar); c = reader.read()
      }
      // After a CR, a following LF is consumed so CRLF counts as one ending; any other character
      // is pushed back for the next line.
      if (c == '\r') {
        val next = reader.read(); if (next != -1 && next != '\n') reader.unread(next)
      }
      Some(out.toString)
    }

  val decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
  val in = new PushbackReader(new BufferedReader(new InputStreamReader(input, decoder)), 1)
  val out = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8))
  /**
   * A missing second, third or fourth line means the input ended mid-record.
   */
  def required(): String =
    readLine(in).getOrElse(throw new IllegalArgumentException("truncated four-line FASTQ record"))
  var header = readLine(in)
  while (header.nonEmpty) {
    active()
    val h = header.get
    require(
      h.startsWith("@") && h.length > 1,
      "FASTQ header must start with @ and have a title"
    )
    val seq = required()
    val plus = required()
    val q = required()
    require(
      seq.forall(c => c > 0x20 && c < 0x7f),
      "sequence must contain printable non-whitespace ASCII"
    )
    // The + line may be bare or repeat the header title exactly.
    require(
      plus.startsWith("+") && (plus.length == 1 || plus.substring(1) == h.substring(1)),
      "FASTQ + title must match read title"
    )
    val scores =
      if (e == "integers") {
        // A blank quality line yields zero scores, which passes only for an empty sequence.
        val parts = if (q.trim.isEmpty) Array.empty[String] else q.trim.split("\\s+")
        require(parts.length == seq.length, "quality count must equal sequence length")
        parts.map { v =>
          require(v.matches("-?[0-9]{1,3}"), "invalid integer quality")
          val n = v.toInt
          require(n >= -5 && n <= 93, "integer quality outside -5..93")
          n
        }
      } else {
        require(q.length == seq.length, "quality count must equal sequence length")
        // Example: sanger33 'I' (73) gives 40; solexa64 accepts ';' (59), giving -5, up to '~',
        // giving 62, so every encoding stays within -5..93.
        val base = if (e == "sanger33") 33 else 64
        val low = if (e == "sanger33") 33 else 59
        q.map { c =>
          require(c >= low && c <= '~', "quality character outside encoding range")
          c - base
        }.toArray
      }
    // The header's @ becomes >, so @r1 with ACG and quality III (sanger33) writes >r1 then ACG, or
    // >r1 then 40 40 40.
    out.write(">"); out.write(h.substring(1)); out.write("\n")
    out.write(if (qualityOutput) scores.mkString(" ") else seq)
    out.write("\n")
    header = readLine(in)
  }
    // Output is flushed once after the last record; the writer is not closed.
    active()
    out.flush()
  }

  def outputFormat: String = if (qualityOutput) "qual" else "fasta"
}
  def transform(i: InputStream, o: OutputStream, p: JsonNode): Unit = delegate.transform(i, o, p)
  /**
   * Each entry point validates parameters first, so an unsupported encoding is rejected before any
   * delegate work.
   */
  override def inferOutputs(i: Map[String, StreamDescriptor], p: JsonNode): InferenceResult = { encoding(p); delegate.inferOutputs(i, p) }
  override def previewOutputs(i: Map[String, StreamDescriptor], p: JsonNode, l: PreviewLimits): Map[String, OutputSample] = { encoding(p); delegate.previewOutputs(i, p, l) }
  override def process(c: OperatorContext): Unit = { encoding(c.params); delegate.process(c) }
}
object FastqToFasta extends FastqOperator(false)
object FastqToQual extends FastqOperator(true)
