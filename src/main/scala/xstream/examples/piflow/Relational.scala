package xstream.examples.piflow

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.types.pojo.*
import scala.collection.mutable
import Support.*

// Validates and reshapes two Arrow schemas for merge and join, pairing columns by name.
private[piflow] object Relational:
  // Unions two schemas by column name; shared columns must be compatible, and columns missing on one side become nullable.
  def merge(left: Schema, right: Schema): Schema =
    unique(left); unique(right)
    val l = fields(left).map(f => f.getName -> f).toMap
    val r = fields(right).map(f => f.getName -> f).toMap
    // Left columns keep their order; right-only columns follow.
    schema((names(left) ++ names(right)).distinct.map { name =>
      (l.get(name), r.get(name)) match
        case (Some(a), Some(b)) =>
          val z =
            (a.getType == b.getType && a.getChildren == b.getChildren &&
              a.getDictionary == b.getDictionary) ||
              a.getType == ArrowType.Null.INSTANCE ||
              b.getType == ArrowType.Null.INSTANCE
          require(z, s"incompatible merge field: $name")
          // A Null-typed column takes the other side's type.
          val base = if a.getType == ArrowType.Null.INSTANCE then b else a
          nullable(
            base,
            a.isNullable || b.isNullable || a.getType == ArrowType.Null.INSTANCE ||
              b.getType == ArrowType.Null.INSTANCE
          )
        case (a, b) => nullable(a.orElse(b).get, true)
    }, left)

  // Join key columns taken from the correlationColumn parameter.
  def keys(p: JsonNode): Vector[String] =
    columns(text(p, "correlationColumn"))

  // Reads and validates the joinMode parameter.
  def mode(p: JsonNode): String =
    val m = text(p, "joinMode")
    require(Set("inner", "left", "right", "full_outer")(m), "joinMode must be inner, left, right or full_outer")
    m

  // Output schema of a join: all left columns, then the non-key right columns (suffixed _right on name clashes); nullability follows the join mode.
  def join(left: Schema, right: Schema, p: JsonNode): Schema =
    unique(left); unique(right)
    val ks = keys(p)
    val m = mode(p)
    ks.foreach { k =>
      val a = left.findField(k); val b = right.findField(k)
      require(a != null && b != null, s"unknown join key: $k")
      val ta = a.getType; val tb = b.getType
      require(ta == tb, s"join key types differ: $k")
    }
    (fields(left) ++ fields(right)).foreach(scalar)
    val fs =
      // Left columns become nullable in right and full_outer modes because unmatched right rows
      // fill them with null.
      fields(left).map(f => nullable(f, f.isNullable || m == "right" || m == "full_outer")) ++
        fields(right).filterNot(f => ks.contains(f.getName)).map { f =>
          nullable(
            rename(f, if names(left).contains(f.getName) then s"${f.getName}_right" else f.getName),
            f.isNullable || m == "left" || m == "full_outer"
          )
        }
    // Renaming can still clash, for example left columns a and a_right with a right column a.
    require(fs.map(_.getName).distinct.size == fs.size, "join produces ambiguous columns; rename input columns first")
    schema(fs, left)

// Concatenates the rows of two streams under their merged schema.
class MergeOperator extends StreamOperator:
  // Input ports.
  override protected def ports = Set("left", "right")
  // Accepts no parameters.
  protected def validate(p: JsonNode): Unit =
    params(p, Set.empty)
  // Output schema, once both input schemas are known.
  protected def infer(inputs: Map[String, xstream.execution.StreamDescriptor], p: JsonNode) =
    descriptor:
      for l <- inputs("left").schema; r <- inputs("right").schema yield Relational.merge(l, r)
  // Streams the left rows, then the right rows, projected onto the merged schema.
  private[piflow] def execute(inputs: Map[String, Source], out: Sink, p: JsonNode): Unit =
    val s = Relational.merge(inputs("left").schema, inputs("right").schema)
    // Dictionary-encoded columns are rejected.
    require(
      fields(s).forall(_.getDictionary == null),
      "merge requires decoded dictionary columns"
    )
    val send = out.records(s)
    // All left rows are sent before any right rows.
    Vector("left", "right").foreach(n =>
      inputs(n).records(root =>
        projected(root, s, (0 until root.getRowCount).toVector, send)
      )
    )

object Merge extends MergeOperator

// Joins two streams on key columns in inner, left, right or full_outer mode.
class JoinOperator extends StreamOperator:
  // Input ports.
  override protected def ports = Set("left", "right")
  // Checks the joinMode and correlationColumn parameters.
  protected def validate(p: JsonNode): Unit =
    params(p, Set("joinMode", "correlationColumn"))
    Relational.keys(p)
    Relational.mode(p)
  // Output schema, once both input schemas are known.
  protected def infer(inputs: Map[String, xstream.execution.StreamDescriptor], p: JsonNode) =
    descriptor:
      for l <- inputs("left").schema; r <- inputs("right").schema yield Relational.join(l, r, p)
  // Hash join: right rows are indexed by key; rows with a null key never match.
  private[piflow] def execute(inputs: Map[String, Source], out: Sink, p: JsonNode): Unit =
    val l = inputs("left").schema
    val r = inputs("right").schema
    val s = Relational.join(l, r, p)
    val ks = Relational.keys(p)
    val m = Relational.mode(p)
    // Indexes are valid because the join call above already required every key in both schemas;
    // without it indexOf would return -1.
    val li = ks.map(names(l).indexOf)
    val ri = ks.map(names(r).indexOf)
    val left = collect(inputs("left"))
    val right = collect(inputs("right"))
    // Indexes of the non-key right columns, in right-schema order, which matches the order of the
    // right fields in the join schema.
    val extra = names(r).indices.filterNot(i => ks.contains(names(r)(i))).toVector

    // Key values of a row; byte arrays become vectors so they compare by content.
    def key(row: Vector[Any], is: Vector[Int]): Vector[Any] =
      is.map(row(_) match
        case v: Array[Byte] => v.toVector
        case v => v)

    val hash = mutable.HashMap.empty[Vector[Any], mutable.ArrayBuffer[Int]]
    right.indices.foreach { i =>
      check()
      val k = key(right(i), ri)
      // Right rows with any null key are never indexed, so they only appear as right-only rows in
      // right or full_outer mode.
      if !k.contains(null) then hash.getOrElseUpdate(k, mutable.ArrayBuffer.empty) += i
    }
    val matched = mutable.BitSet.empty
    // Right-only rows are appended after every left row has been consumed, so the matched set is
    // complete before it is filtered; changing this order would emit right rows that did match.
    val output = left.iterator.flatMap { row =>
      check()
      val matches =
        val k = key(row, li)
        if k.contains(null) then Vector.empty else hash.get(k).map(_.toVector).getOrElse(Vector.empty)
      if matches.nonEmpty then
        matches.iterator.map { i => matched += i; row ++ extra.map(right(i)) }
      else if m == "left" || m == "full_outer" then
        Iterator.single(row ++ extra.map(_ => null))
      else Iterator.empty
    } ++ right.indices.iterator
      .filterNot(matched)
      .filter(_ => m == "right" || m == "full_outer")
      .map { i =>
        check()
        val row = right(i)
        // Unmatched right rows take the left layout: key columns are copied from the right row,
        // every other left column is null.
        names(l).map(n => if ks.contains(n) then row(names(r).indexOf(n)) else null) ++ extra.map(row)
      }
    var size = 0L
    emitRows(s, output.map { row =>
      // The size estimate accumulates across all emitted rows, and the require throws once it
      // passes MaxBytes.
      size += estimated(row); require(size <= MaxBytes, "join output exceeds 128 MiB"); row
    }, out.records(s))

object Join extends JoinOperator
