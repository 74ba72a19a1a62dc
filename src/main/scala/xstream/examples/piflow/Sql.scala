/*
 * Runs SQL over Arrow record batches by loading their rows into a temporary in-memory SQLite
 * database. Sql.database creates one untyped table named after the view, gives the connection to a
 * callback and closes it afterwards. Sql.insert fills that table, Sql.query runs a read-only
 * statement and streams its rows, and Sql.resultSchema infers Arrow types from the returned
 * values. Filter builds a new database for each batch and selects the positions of matching rows.
 * ExecuteSql loads every batch into one table, runs the user query once and emits the result.
 */
package xstream.examples.piflow

import java.sql.{Connection, DriverManager}
import java.time.temporal.TemporalAccessor
import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.types.FloatingPointPrecision
import org.apache.arrow.vector.types.pojo.{ArrowType, Schema}
import xstream.execution._
import Support._

private[piflow] object Sql {
  /**
   * Doubles any embedded double quote and wraps the result in quotes, so a"b becomes "a""b" and
   * can be used as an identifier.
   */
  def quote(s: String): String = "\"" + s.replace("\"", "\"\"") + "\""

  def database(s: Schema, view: String)(use: Connection => Unit) = {
    unique(s)
    fields(s).foreach(scalar)
    require(view.nonEmpty, "viewName must be nonempty")
    Class.forName("org.sqlite.JDBC")
    val c = DriverManager.getConnection("jdbc:sqlite::memory:")
    try {
      val st = c.createStatement()
      try { st.execute("PRAGMA temp_store=MEMORY")
        // Columns are declared without types, so SQLite keeps whatever value each parameter binds.
        st.execute(s"CREATE TABLE ${quote(view)}${names(s).map(quote).mkString("(", ",", ")")}")
      } finally st.close()
      use(c)
    } finally c.close()
  }

  def insert(c: Connection, s: Schema, view: String, rows: Iterator[Vector[AnyRef]]) = {
    val q = s"INSERT INTO ${quote(view)} VALUES ${names(s).map(_ => "?").mkString("(", ",", ")")}"
    val stmt = c.prepareStatement(q)
    // The batch runs as one transaction; if a row fails, the commit is skipped and the connection
    // is closed by database.
    c.setAutoCommit(false)
    try { rows.foreach(r => { check()
      // JDBC parameters are 1-based; booleans become 1 or 0, while temporal values and decimals
      // are stored as their text form.
      r.zipWithIndex.foreach { case (x, i) => stmt.setObject(i + 1, x match {
        case b: java.lang.Boolean => if (b) Integer.valueOf(1) else Integer.valueOf(0)
        case x: TemporalAccessor => x.toString
        case x: java.math.BigDecimal => x.toString
        case x => x
      })}
      stmt.executeUpdate()
    })
    c.commit()
    } finally stmt.close()
  }

  def query(c: Connection, sql: String)(consume: (Vector[String], Iterator[Vector[AnyRef]]) => Unit) = {
    // The case-insensitive, dot-all pattern accepts only text whose first word is select or with.
    require(sql.trim.matches("(?is)^(select|with)\\b.*"), "only read-only SELECT/WITH queries are allowed")
    val lock = c.createStatement()
    // With query_only on, SQLite rejects writes on this connection.
    try lock.execute("PRAGMA query_only=ON") finally lock.close()
    var ticks = 0
    // aborts the query when the thread is interrupted or it runs too long
    org.sqlite.ProgressHandler.setHandler(c, 1000, new org.sqlite.ProgressHandler {
      // SQLite calls this every 1000 VM instructions, and a nonzero return aborts the statement.
      // The query therefore stops after more than 10000 calls, about ten million instructions, or
      // as soon as the thread is interrupted.
      override def progress(): Int = { ticks += 1; if (Thread.currentThread().isInterrupted || ticks > 10000) 1 else 0 }})
    val s = c.createStatement()
    try { val rs = s.executeQuery(sql)
      try { val meta = rs.getMetaData
        val ns = (1 to meta.getColumnCount).map(meta.getColumnLabel).toVector
        require(ns.distinct.size == ns.size, "query must return unique column names")
        // The iterator reads from rs, so it is valid only while consume runs.
        consume(ns, new Iterator[Vector[AnyRef]] { private var ready = false; private var ended = false
          override def hasNext: Boolean = { check()
            // Fetches at most one row ahead; ended keeps hasNext from calling rs.next again once
            // the rows are exhausted.
            if (!ready && !ended) { ready = rs.next(); ended = !ready }
            ready }
          override def next(): Vector[AnyRef] = { if (!hasNext) throw new NoSuchElementException
            ready = false
            (1 to ns.size).map(rs.getObject(_)).toVector
          }
        })
      } finally rs.close()
    } finally { s.close(); org.sqlite.ProgressHandler.clearHandler(c) }
  }

  def resultSchema(ns: Vector[String], rows: Vector[Vector[AnyRef]], source: Schema) =
    // Types come from the non-null values in column i. An all-null column takes the type of the
    // same-named source field, or Null if there is none. For example, Integer and Double values
    // together give double.
    schema(ns.zipWithIndex.map { case (n, i) => val x = rows.iterator.map(_(i)).filter(_ != null).toVector
      field(n, if (x.isEmpty) fields(source).find(_.getName == n).map(_.getType).getOrElse(ArrowType.Null.INSTANCE)
      else if (x.forall(a => a.isInstanceOf[Integer] || a.isInstanceOf[java.lang.Long]))
        new ArrowType.Int(64, true)
      else if (x.forall(_.isInstanceOf[Number]))
        new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE)
      else if (x.forall(_.isInstanceOf[Array[Byte]])) ArrowType.Binary.INSTANCE
      else { require(x.forall(_.isInstanceOf[String]), "SQL output has mixed incompatible types")
        ArrowType.Utf8.INSTANCE })
    })
}

class FilterOperator extends StreamOperator {
  protected def validate(p: JsonNode) = { params(p, Set("condition")); require(text(p, "condition").trim.nonEmpty, "condition must be nonempty") }
  protected def infer(inputs: Map[String, StreamDescriptor], p: JsonNode) = {
    inputs("source").schema.foreach(s => fields(s).foreach(scalar)); descriptor(inputs("source").schema) }

  private[piflow] def execute(inputs: Map[String, Source], out: Sink, p: JsonNode) = {
    val in = inputs("source")
    val s = in.schema
    val reserved = "__dacp_row_index"
    require(!names(s).contains(reserved), s"reserved SQL column: $reserved")
    // each row carries its position so matching rows can be projected from the batch
    val indexed = schema(fields(s) :+ field(reserved, new ArrowType.Int(64, true)))
    val send = out.records(s)
    in.records { root =>
      Sql.database(indexed, "source") { c =>
        Sql.insert(c, indexed, "source", rows(root).iterator.zipWithIndex.map { case (r, i) => r :+ Int.box(i) })
        // The condition goes inside parentheses, so an OR in it cannot escape the WHERE clause.
        Sql.query(c, s"SELECT ${Sql.quote(reserved)} FROM source WHERE (${text(p, "condition")})") {
          // head is the position column, so projected receives the batch positions of the matching
          // rows.
          case (_, result) => projected(root, s, result.map(_.head.asInstanceOf[Number].intValue).toVector, send) }}}}
}

object Filter extends FilterOperator

class ExecuteSqlOperator extends StreamOperator {
  protected def validate(p: JsonNode): Unit = { params(p, Set("viewName", "sql"))
    require(text(p, "viewName").nonEmpty, "viewName must be nonempty")
    text(p, "sql") }
  protected def infer(inputs: Map[String, StreamDescriptor], p: JsonNode) = {
    // The output descriptor has no schema, since the columns are only known once the query runs.
    inputs("source").schema.foreach(s => fields(s).foreach(scalar)); descriptor(None) }

  private[piflow] def execute(inputs: Map[String, Source], out: Sink, p: JsonNode) = {
    val in = inputs("source")
    val s = in.schema
    Sql.database(s, text(p, "viewName")) { c =>
      var inputSize = 0L
      in.records { root => val batch = rows(root)
        // inputSize accumulates across all batches, so the limit covers the whole input, not just
        // one batch.
        batch.foreach { r => inputSize += estimated(r); require(inputSize <= MaxBytes, "SQL input exceeds 128 MiB") }
        Sql.insert(c, s, text(p, "viewName"), batch.iterator) }
      Sql.query(c, text(p, "sql")) { case (ns, result) =>
        var size = 0L
        val data = result.map { r => size += estimated(r)
          require(size <= MaxBytes, "SQL output exceeds 128 MiB")
          // The result is fully materialized because type inference inspects every value before
          // emitting.
          r }.toVector
        val target = Sql.resultSchema(ns, data, s)
        emitRows(target, data.iterator, out.records(target)) }}}
}

object ExecuteSql extends ExecuteSqlOperator
