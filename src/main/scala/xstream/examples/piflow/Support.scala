/*
 * Adapts operators to a shared execution, inference and preview path, and supplies Arrow helpers
 * for them. A subclass declares its input ports and implements validate, infer and execute; the
 * final methods run the common checks and then hand execute a map of Sources and one Sink. process
 * wires these to the live context's inputs and its "result" output. previewOutputs runs the same
 * execute against upstream samples, rebuilding Arrow roots from JSON rows and turning the output
 * back into JSON rows or bytes within the preview limits. Support holds parameter parsing, schema
 * building, value conversion between plain objects and vectors, batching and size limits.
 */
package xstream.examples.piflow

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io._
import java.nio.charset.StandardCharsets.UTF_8
import java.time.ZoneOffset.UTC
import org.apache.arrow.memory._
import org.apache.arrow.vector._
import org.apache.arrow.vector.types._
import org.apache.arrow.vector.types.pojo._
import org.apache.arrow.vector.util.Text
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import xstream.execution._
import xstream.operator._

/**
 * An input port, read either as a schema plus batches pushed to a callback or as a raw byte
 * stream.
 */
private[piflow] trait Source {
  def schema: Schema
  def records(f: VectorSchemaRoot => Unit): Unit
  def bytes: InputStream
}

/**
 * The output side: records(schema) returns a per-batch writer and bytes() returns a stream.
 */
private[piflow] trait Sink {
  def records(schema: Schema): VectorSchemaRoot => Unit
  def bytes(): OutputStream
}

abstract class StreamOperator extends Operator {
  /**
   * inferOutputs and process both require the given input names to equal this set exactly.
   */
  protected def ports: Set[String] = Set("source")

  /**
   * When true, inputs must offer the "bytes" representation instead of "records".
   */
  protected def bytesInput: Boolean = false

  protected def validate(p: JsonNode): Unit

  protected def infer(inputs: Map[String, StreamDescriptor], p: JsonNode): InferenceResult

  /**
   * Called by both process and previewOutputs, so it must reach inputs and output only through the
   * given Source and Sink.
   */
  private[piflow] def execute(inputs: Map[String, Source], out: Sink, p: JsonNode): Unit

  final def inferOutputs(inputs: Map[String, StreamDescriptor], p: JsonNode) = {
    // Checks run in this order: ports, parameters, representations, then infer. An input whose
    // representation set is empty passes the representation check.
    require(inputs.keySet == ports, "unexpected input ports")
    validate(p)
    inputs.values.foreach { d =>
      require(
        d.representations.isEmpty || d.representations(if (bytesInput) "bytes" else "records"),
        "input representation mismatch"
      )
    }
    infer(inputs, p)
  }

  final def process(ctx: OperatorContext): Unit = {
    require(ctx.inputNames.toSet == ports, "unexpected input ports")
    validate(ctx.params)
    execute(
      ports
        .map { p =>
          // Each Source reads from ctx.input(p) only when one of its methods is called.
          p -> new Source {
            def schema = ctx.input(p).schema
            def records(f: VectorSchemaRoot => Unit): Unit = ctx.input(p).foreachRecords(f)
            def bytes = ctx.input(p).byteStream
          }
        }
        .toMap,
      new Sink {
        // Each records(s) call opens the "result" output once; the returned function writes every
        // batch to it.
        def records(s: Schema) = { val out = ctx.recordsOutput("result", s); r => out.write(r) }
        def bytes() = ctx.bytesOutput("result", "csv").byteStream
      },
      ctx.params
    )
  }

  final def previewOutputs(
    inputs: Map[String, StreamDescriptor],
    p: JsonNode,
    limits: PreviewLimits
  ): Map[String, OutputSample] = {
    // Reruns the same checks as inference before touching any sample.
    inferOutputs(inputs, p)
    // One allocator backs every sample root; the roots are tracked so the finally block can close
    // them before the allocator.
    val allocator = new RootAllocator(Support.MaxBytes)
    val roots = mutable.ArrayBuffer.empty[VectorSchemaRoot]
    // Stays null until execute asks the sink for records or bytes; the check after execute rejects
    // an operator that never does.
    var sample: OutputSample = null
    var truncated = false
    try {
      val sources = ports.map { n =>
        val d = inputs(n)
        val s = d
          .sample
          .getOrElse(throw new IllegalArgumentException(s"Upstream sample unavailable: $n"))
          .bounded(limits)
        // The output counts as truncated if any input sample was.
        truncated ||= s.truncated
        n -> new Source {
          def schema =
            d.schema.getOrElse(throw new IllegalArgumentException(s"Upstream schema unavailable: $n"))
          def bytes = new ByteArrayInputStream(s.data.toArray)
          def records(f: VectorSchemaRoot => Unit): Unit = {
            // Each call builds a new root from the sample rows, so reading an input twice rebuilds
            // it.
            val root = VectorSchemaRoot.create(schema, allocator)
            roots += root
            root.allocateNew()
            Support.fields(schema).zipWithIndex.foreach { case (field, c) =>
              s.rows.zipWithIndex.foreach { case (row, i) =>
                // Sample rows are looked up by field name. A missing key reads as null and is
                // stored as a null cell. Date, time and timestamp cells are ISO local date-time text.
                val v = row.get(field.getName)
                // A text cell in a date, time or timestamp column must hold both date and time,
                // since LocalDateTime.parse throws on date-only text.
                val x: AnyRef =
                  if (v == null || v.isNull) null
                  else if (v.isNumber) v.numberValue
                  else if (v.isBoolean) Boolean.box(v.asBoolean)
                  else if (v.isBinary) v.binaryValue
                  else if (Set(ArrowType.ArrowTypeID.Date, ArrowType.ArrowTypeID.Time, ArrowType.ArrowTypeID.Timestamp)(field.getType.getTypeID)) java.time.LocalDateTime.parse(v.asText)
                  else v.asText
                Support.set(root.getVector(c), i, x)
              }
            }
            root.setRowCount(s.rows.size)
            f(root)
          }
        }
      }.toMap
      val collected = mutable.ArrayBuffer.empty[JsonNode]
      val sampleBytes = new ByteArrayOutputStream()
      execute(
        sources,
        new Sink {
          def records(s: Schema) = {
            sample = OutputSample("records", "arrow")
            r =>
              var i = 0
              while (i < r.getRowCount) {
                // Once maxRows rows are held, each further row only marks truncation.
                if (collected.size >= limits.maxRows) truncated = true
                else {
                  val row: ObjectNode = Support.mapper.createObjectNode()
                  Support
                    .fields(s)
                    .zipWithIndex
                    .foreach { case (f, c) =>
                      // The plain mapper has no java.time support, so a date-time is written as its ISO text.
                      val x = Support.value(r.getVector(c), i) match { case d: java.time.LocalDateTime => d.toString; case x => x }
                      row.set[JsonNode](f.getName, Support.mapper.valueToTree[JsonNode](x))
                    }
                  // The candidate row is kept only if bounding the rows with it appended still
                  // keeps more rows than before; otherwise it is dropped and truncation is marked.
                  val proposed =
                    OutputSample("records", "arrow", (collected.toVector :+ row)).bounded(limits)
                  if (proposed.rows.size > collected.size) collected += row else truncated = true
                }
                i += 1
              }
          }
          def bytes() = {
            sample = OutputSample("bytes", "csv")
            new OutputStream {
              def write(b: Int): Unit =
                // Bytes past maxBytes are dropped one at a time and mark truncation; writing never
                // fails.
                if (sampleBytes.size() < limits.maxBytes) sampleBytes.write(b)
                else truncated = true
            }
          }
        },
        p
      )
      require(sample != null, "operator produced no output")
      // Rows and bytes gathered by either sink path go into one sample, bounded once more.
      Map(
        "result" -> sample
          .copy(
            rows = collected.toVector,
            data = sampleBytes.toByteArray.toVector,
            truncated = truncated
          )
          .bounded(limits)
      )
    } finally {
      // Roots are closed before the allocator that backs them.
      roots.foreach(_.close()); allocator.close()
    }
  }
}

private[piflow] object Support {

  val mapper = new ObjectMapper()
  /**
   * 128 << 20 is 134,217,728 bytes (128 MiB), the allocator cap and the limit for collect.
   */
  val MaxBytes = 128L << 20
  /**
   * Rows per batch in emitRows.
   */
  val BatchSize = 128

  def fields(s: Schema) = s.getFields.asScala.toVector

  def names(s: Schema) = fields(s).map(_.getName)

  /**
   * Fails on a schema with no fields or a repeated name, such as a,b,a.
   */
  def unique(s: Schema): Unit =
    require(names(s).nonEmpty && names(s).distinct.size == names(s).size, "unique, nonempty columns required")

  def field(name: String, t: ArrowType, nullable: Boolean = true): Field =
    new Field(name, new FieldType(nullable, t, null), null)

  /**
   * Copies name, type, dictionary, metadata and children; only nullability changes.
   */
  def nullable(f: Field, b: Boolean): Field =
    new Field(f.getName, new FieldType(b, f.getType, f.getDictionary, f.getMetadata), f.getChildren)

  def rename(f: Field, n: String): Field = new Field(n, f.getFieldType, f.getChildren)

  /**
   * A given base passes its custom metadata on; a null base gives none.
   */
  def schema(fs: Vector[Field], base: Schema = null): Schema =
    new Schema(fs.asJava, if (base == null) null else base.getCustomMetadata)

  /**
   * The -1 limit keeps trailing empty pieces, so "a,b," fails on its empty last name, while " a ,
   * b " gives a and b.
   */
  def columns(s: String): Vector[String] = {
    val ns = s.split(",", -1).toVector.map(_.trim)
    require(ns.forall(_.nonEmpty) && ns.distinct.size == ns.size, "unique, nonempty column names required")
    ns
  }

  /**
   * A present JSON null is not textual, so it fails even when a default exists; only an absent key
   * falls back.
   */
  def text(p: JsonNode, k: String, default: String = null) = {
    val n = p.get(k)
    if (n == null) {
      require(default != null, s"missing parameter: $k"); default
    } else {
      require(n.isTextual, s"$k must be text"); n.asText
    }
  }

  def bool(p: JsonNode, k: String, default: Boolean) = {
    val n = p.get(k)
    if (n == null) default else { require(n.isBoolean, s"$k must be boolean"); n.asBoolean }
  }

  /**
   * With required {sep} and optional {header}, {sep, header} passes, while {header} alone or {sep,
   * x} fails.
   */
  def params(p: JsonNode, required: Set[String], optional: Set[String] = Set.empty): Unit = {
    require(p.isObject, "parameters must be an object")
    val ks = p.fieldNames.asScala.toSet
    require(
      required.subsetOf(ks) && ks.subsetOf(required ++ optional),
      "missing or unexpected parameters"
    )
  }

  /**
   * Throws CancellationException if the current thread was interrupted; emitRows calls this before
   * every batch.
   */
  def check() = if (Thread.currentThread().isInterrupted) throw new java.util.concurrent.CancellationException()

  /**
   * Rejects nested, dictionary-encoded and union columns.
   */
  def scalar(f: Field): Unit =
    require(
      f.getChildren.isEmpty && f.getDictionary == null && !f.getType.isInstanceOf[ArrowType.Union],
      "scalar, non-dictionary columns required"
    )

  /**
   * Text cells come back as String; every other cell is returned as getObject gives it.
   */
  def value(v: FieldVector, i: Int): AnyRef = v.getObject(i) match {
    case t: Text => t.toString; case x => x
  }

  /**
   * A null value marks the cell null for every vector type, before the type match.
   */
  def set(v: FieldVector, i: Int, x: AnyRef): Unit = if (x == null) v.setNull(i)
  else
    v match {
      case v: VarCharVector     => v.setSafe(i, x.toString.getBytes(UTF_8))
      case v: VarBinaryVector   => v.setSafe(i, x.asInstanceOf[Array[Byte]])
      case v: BigIntVector      => v.setSafe(i, x.asInstanceOf[Number].longValue)
      case v: IntVector         => v.setSafe(i, x.asInstanceOf[Number].intValue)
      case v: SmallIntVector    => v.setSafe(i, x.asInstanceOf[Number].shortValue)
      case v: TinyIntVector     => v.setSafe(i, x.asInstanceOf[Number].byteValue)
      case v: Float8Vector      => v.setSafe(i, x.asInstanceOf[Number].doubleValue)
      case v: Float4Vector      => v.setSafe(i, x.asInstanceOf[Number].floatValue)
      // A true Boolean or a number equal to 1 stores 1; any other value, such as the text "true",
      // stores 0.
      case v: BitVector         => v.setSafe(i, if (x == java.lang.Boolean.TRUE || x == Int.box(1)) 1 else 0)
      case v: UInt1Vector       => v.setSafe(i, x.asInstanceOf[Number].intValue)
      case v: UInt2Vector       => v.setSafe(i, x.asInstanceOf[Number].intValue)
      case v: UInt4Vector       => v.setSafe(i, x.asInstanceOf[Number].intValue)
      case v: UInt8Vector       => v.setSafe(i, x.asInstanceOf[Number].longValue)
      case v: DateDayVector     => v.setSafe(i, x.asInstanceOf[Number].intValue)
      // A date-time is read as UTC and stored as epoch milliseconds.
      case v: DateMilliVector   => v.setSafe(i, x match { case n: Number => n.longValue; case d: java.time.LocalDateTime => d.toInstant(UTC).toEpochMilli })
      case v: TimeSecVector     => v.setSafe(i, x.asInstanceOf[Number].intValue)
      // Only the time of day is kept: 03:04:05.678 stores 11,045,678 ms and the date is discarded.
      case v: TimeMilliVector   => v.setSafe(i, x match { case n: Number => n.intValue; case d: java.time.LocalDateTime => (d.toLocalTime.toNanoOfDay / 1_000_000L).toInt })
      case v: TimeMicroVector   => v.setSafe(i, x.asInstanceOf[Number].longValue)
      case v: TimeNanoVector    => v.setSafe(i, x.asInstanceOf[Number].longValue)
      // A date-time is read as UTC and scaled to the column's unit: 1.5 s after the epoch stores 1
      // in seconds, 1500 in milliseconds, 1,500,000 in microseconds and 1,500,000,000 in
      // nanoseconds.
      case v: TimeStampVector   => v.setSafe(i, x match {
        case n: Number => n.longValue
        case d: java.time.LocalDateTime =>
          // Convert to ticks in the vector's timestamp unit
          val instant = d.toInstant(UTC)
          v.getField.getType.asInstanceOf[ArrowType.Timestamp].getUnit match {
            case TimeUnit.SECOND      => instant.getEpochSecond
            case TimeUnit.MILLISECOND => instant.toEpochMilli
            case TimeUnit.MICROSECOND => instant.getEpochSecond * 1_000_000L + instant.getNano / 1_000
            case TimeUnit.NANOSECOND  => instant.getEpochSecond * 1_000_000_000L + instant.getNano
          }
      })
      case v: FixedSizeBinaryVector => v.setSafe(i, x.asInstanceOf[Array[Byte]])
      // Going through toString keeps the decimal text of the number rather than its binary double
      // value. It is brought to the vector's scale, so 5 in a scale-2 column stores 5.00.
      case v: DecimalVector     => v.setSafe(i, new java.math.BigDecimal(x.toString).setScale(v.getScale))
      case _: NullVector        => require(x == null, "null field cannot contain a value")
      case _                    => throw new IllegalArgumentException(s"sample/SQL value unsupported for ${v.getField.getType}")
    }

  // Rough in-memory size of a materialized row
  def estimated(row: Vector[AnyRef]) = 128L + row
    .map {
      // Each row costs 128 plus the UTF-8 length of strings, the length of byte arrays and 32 for
      // any other value or null, so ("ab", 5, null) is 194.
      case s: String      => s.getBytes(UTF_8).length.toLong
      case b: Array[Byte] => b.length.toLong; case _ => 32L
    }
    .sum

  /**
   * Reads every column of every row through value, copying the whole batch into memory.
   */
  def rows(root: VectorSchemaRoot): Vector[Vector[AnyRef]] = (0 until root.getRowCount).map { i =>
    root.getFieldVectors.asScala.map(v => value(v, i)).toVector
  }.toVector

  /**
   * One root is cleared and refilled for each batch, so send must not keep it after returning. 300
   * rows go out as batches of 128, 128 and 44; an empty iterator sends nothing. Values are set by
   * position, so each row must follow the schema's field order.
   */
  def emitRows(s: Schema, rows: Iterator[Vector[AnyRef]], send: VectorSchemaRoot => Unit): Unit = {
    val allocator = new RootAllocator(MaxBytes)
    val root = VectorSchemaRoot.create(s, allocator)
    try rows.grouped(BatchSize).foreach { batch =>
      check()
      root.clear()
      root.allocateNew()
      batch.zipWithIndex.foreach { case (row, i) =>
        row.zipWithIndex.foreach { case (x, c) => set(root.getVector(c), i, x) }
      }
      root.setRowCount(batch.size)
      send(root)
    }
    finally {
      root.close()
      allocator.close()
    }
  }

  /**
   * Fails as soon as the running estimate passes MaxBytes: with 194-byte rows, row 691,844 is the
   * first to fail.
   */
  def collect(in: Source): Vector[Vector[AnyRef]] = {
    var size = 0L
    val result = Vector.newBuilder[Vector[AnyRef]]
    in.records(r =>
      rows(r).foreach { row =>
        size += estimated(row)
        require(size <= MaxBytes, "materialized input exceeds 128 MiB")
        result += row
      }
    )
    result.result()
  }

  /**
   * Fills each target column by name from root, copying rows in the order of indices, so (2, 0)
   * puts source row 2 first. The output root is closed once send returns.
   */
  def projected(
    root: VectorSchemaRoot,
    target: Schema,
    indices: Vector[Int],
    send: VectorSchemaRoot => Unit
  ): Unit = {
    val allocator = new RootAllocator(MaxBytes)
    val out = VectorSchemaRoot.create(target, allocator)
    try {
      out.allocateNew()
      fields(target).zipWithIndex.foreach { case (f, c) =>
        val from = root.getVector(f.getName)
        indices.zipWithIndex.foreach { case (i, j) =>
          // Missing or null-typed source columns yield nulls
          if (from == null || from.getField.getType == ArrowType.Null.INSTANCE) out.getVector(c).setNull(j)
          else out.getVector(c).copyFromSafe(i, j, from)
        }
      }
      out.setRowCount(indices.size)
      send(out)
    } finally {
      out.close()
      allocator.close()
    }
  }

  /**
   * Declares a single "result" output in records/arrow form, marked "known" only when a schema is
   * given.
   */
  def descriptor(schema: Option[Schema]) = InferenceResult(
    Map(
      "result" -> StreamDescriptor(
        Set("records"),
        Set("arrow"),
        schema,
        if (schema.isDefined) "known" else "unknown"
      )
    )
  )
}
