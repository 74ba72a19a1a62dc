/*
 * Runs one of several line-oriented table tools, chosen by the operation string, and streams the
 * result through an emit callback. `format` reports the output type for the operation, `validate`
 * checks the operation's parameters, and `run` sends the input to one private routine per
 * operation. Those routines read rows with `lines`, split tab-separated fields, parse numbers
 * through the bounded `number` parser and print them with `fixed`. The second class writes every
 * line of the source stream and then every line of the reference stream.
 */
package xstream.galaxy

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.{DeserializationFeature, JsonNode, ObjectMapper}
import java.io.InputStream
import java.util.Locale.ROOT
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters.*

abstract class TabularUtilities(op: String) extends ExtendedOperator(op):
  /**
   * FAIL_ON_TRAILING_TOKENS makes `readTree` in `project` reject a row holding more than one JSON
   * value, such as `{"a":1} 2`; the same mapper builds and serializes the GeoJSON features.
   */
  private val mapper = ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

  /**
   * Any operation not listed here reports tsv.
   */
  override protected def format = operation match
    case "draw_stacked_barplot" => "svg"
    case "table_to_geojson" => "geojson"
    case "jq_path" => "json"
    case _ => "tsv"

  override protected def validate(p: JsonNode): Unit =
    super.validate(p)
    operation match
      case "jq_path" =>
        val pointer = param(p, "pointer").asText()
        // Accepts the empty pointer or a series of slash-led segments where `~` appears only as
        // `~0` or `~1`; for example `/a~1b/0` passes and `/a~2` fails before `project` compiles
        // the pointer.
        require(pointer.matches("(?:/(?:[^/~]|~[01])*)*"), "expected a JSON Pointer")
      case "table_to_geojson" =>
        require(param(p, "latitude_column") != param(p, "longitude_column"), "coordinate columns must differ")
      case _ => ()

  override protected def run(input: InputStream, emit: String => Unit, p: JsonNode): Unit =
    // Appends a newline to each value; `geojson` gets the raw `emit` because it writes its own
    // separators.
    val line = (value: String) => emit(s"$value\n")
    operation match
      // This match has no default case, so an operation not listed throws MatchError.
      case "filter_tabular" => filter(input, line, p)
      case "summary_statistics" => summary(input, line, p)
      case "table_compute" => compute(input, line, p)
      case "draw_stacked_barplot" => stacked(input, line)
      case "jq_path" => project(input, line, p)
      case "table_to_geojson" => geojson(input, emit, p)

  /**
   * The -1 limit keeps trailing empty fields, so `a\t\t` gives three fields rather than one, and
   * column positions match the tab count.
   */
  private def fields(line: String) = line.split("\t", -1)

  private def number(value: String) =
    require(value.length <= 128, "numeric field is too long")
    val result = value.toDouble
    require(result.isFinite && math.abs(result) <= 1e100, "expected a bounded finite number")
    result

  private def fixed(value: Double) =
    require(value.isFinite, "numeric result outside the supported domain")
    // normalizes negative zero so it prints as 0.000000
    String.format(ROOT, "%.6f", if value == 0 then 0.0 else value)

  private def filter(input: InputStream, emit: String => Unit, p: JsonNode): Unit =
    val skip = param(p, "skip").asInt()
    val dropComments = param(p, "drop_comments").asBoolean()
    val appendNumber = param(p, "append_number").asBoolean()
    // Columns are 1-based in the parameters and 0-based here; an empty list passes each row
    // through without splitting it.
    val columns = param(p, "columns").elements().asScala.map(_.asInt() - 1).toVector
    var inputRow = 0L
    var outputRow = 0L
    lines(input) { row =>
      inputRow += 1
      // `skip` counts raw rows, comments included, while `outputRow` counts only emitted rows:
      // with skip 1 and drop_comments, row 1 is skipped, a `#` row 2 is dropped, and row 3 is
      // numbered 1.
      if inputRow > skip && !(dropComments && row.startsWith("#")) then
        outputRow += 1
        val selected =
          if columns.isEmpty then row
          else
            val parts = fields(row)
            require(columns.forall(_ < parts.length), "selected column is missing")
            // Each selected field is counted with one extra character for its tab, and the total
            // is capped at 1048576.
            require(columns.iterator.map(parts(_).length.toLong + 1).sum <= 1048576, "selected fields exceed the output row budget")
            columns.map(parts).mkString("\t")
        emit(if appendNumber then s"$selected\t$outputRow" else selected)
    }

  private def compute(input: InputStream, emit: String => Unit, p: JsonNode): Unit =
    val column = param(p, "column").asInt() - 1
    val header = param(p, "header").asBoolean()
    // An unknown function name throws MatchError here, before any input is read.
    val operation: Double => Double = param(p, "function").asText() match
      case "log" => math.log
      case "log10" => math.log10
      case "exp" => math.exp
      case "sqrt" => math.sqrt
      case "ceil" => math.ceil
      case "floor" => math.floor
    var first = true
    lines(input) { row =>
      // `first` is cleared after every row, so only the very first row can pass through as a
      // header.
      if first && header then emit(row) else
        val parts = fields(row)
        require(column < parts.length, "numeric column is missing")
        // The cell is replaced in place: sqrt of `16` becomes `4.000000`, while log of `0` or sqrt
        // of a negative value yields a non-finite result that `fixed` rejects.
        parts(column) = fixed(operation(number(parts(column))))
        emit(parts.mkString("\t"))
      first = false
    }

  private def summary(input: InputStream, emit: String => Unit, p: JsonNode): Unit =
    val column = param(p, "column").asInt() - 1
    val values = ArrayBuffer.empty[Double]
    lines(input) { row =>
      // Blank and `#` rows are skipped; in other rows the column must exist even when its cell is
      // empty or NA and so is ignored.
      if row.nonEmpty && !row.startsWith("#") then
        val parts = fields(row)
        require(column < parts.length, "summary column is missing")
        val value = parts(column)
        if value.nonEmpty && value != "NA" then
          // The check comes before the append, which allows at most 100000 values.
          require(values.size < 100000, "summary exceeds 100000 observations")
          values += number(value)
    }
    require(values.nonEmpty, "summary requires at least one observation")
    val sorted = values.sorted
    // linear interpolation between the two nearest ranks
    def quantile(probability: Double) =
      // With 5 values and probability 0.25 the rank is 1.0, so the result is `sorted(1)`; with 4
      // values and probability 0.5 the rank is 1.5, the midpoint of `sorted(1)` and `sorted(2)`.
      val rank = (sorted.size - 1) * probability
      val lower = rank.toInt
      val upper = math.ceil(rank).toInt
      sorted(lower) + (rank - lower) * (sorted(upper) - sorted(lower))
    val sum = values.sum
    val mean = sum / values.size
    val deviation =
      // Sample deviation divides by n - 1, so a single observation yields NA.
      if values.size == 1 then "NA"
      else fixed(math.sqrt(values.iterator.map(value => (value - mean) * (value - mean)).sum / (values.size - 1)))
    emit("#sum\tmean\tstdev\t0%\t25%\t50%\t75%\t100%")
    emit((Vector(fixed(sum), fixed(mean), deviation) ++
      Vector(0.0, 0.25, 0.5, 0.75, 1.0).map(quantile andThen fixed)).mkString("\t"))

  private def geojson(input: InputStream, emit: String => Unit, p: JsonNode): Unit =
    val latitude = param(p, "latitude_column").asInt() - 1
    val longitude = param(p, "longitude_column").asInt() - 1
    val header = param(p, "has_header").asBoolean()
    var names: Option[Array[String]] = None
    var written = false
    emit("""{"type":"FeatureCollection","features":[""")
    lines(input) { row =>
      val parts = fields(row)
      // The width check covers the header row too, and rows may have at most 128 columns.
      require(parts.length > math.max(latitude, longitude) && parts.length <= 128, "coordinate columns are missing")
      // Worked out before `names` is filled, so only the first row can count as the header.
      val isHeader = header && names.isEmpty
      if names.isEmpty then
        val labels = if header then parts else parts.indices.map(index => s"column_${index + 1}").toArray
        require(labels.distinct.length == labels.length && labels.forall(_.nonEmpty), "column names must be unique and nonempty")
        names = Some(labels)
      if !isHeader then
        // Every data row must be as wide as the first row.
        require(parts.length == names.get.length, "table rows must have the same width")
        val lat = number(parts(latitude))
        val lon = number(parts(longitude))
        require(math.abs(lat) <= 90 && math.abs(lon) <= 180, "coordinates must be WGS 84 longitude and latitude")
        val feature = mapper.createObjectNode().put("type", "Feature")
        // GeoJSON lists longitude before latitude.
        feature.putObject("geometry").put("type", "Point").putArray("coordinates").add(lon).add(lat)
        val properties = feature.putObject("properties")
        // The coordinate columns are left out of the properties; the other cells are kept as
        // strings.
        parts.indices.filter(index => index != latitude && index != longitude).foreach(index => properties.put(names.get(index), parts(index)))
        // A comma goes before every feature except the first, and input with no data rows yields
        // an empty feature list.
        if written then emit(",")
        emit(mapper.writeValueAsString(feature))
        written = true
    }
    emit("]}\n")

  private def project(input: InputStream, emit: String => Unit, p: JsonNode): Unit =
    val pointer = JsonPointer.compile(param(p, "pointer").asText())
    lines(input) { row =>
      if row.trim.nonEmpty then
        val value = mapper.readTree(row).at(pointer)
        // A pointer that matches nothing prints `null` rather than skipping the row.
        emit(if value.isMissingNode then "null" else mapper.writeValueAsString(value))
    }

  private def stacked(input: InputStream, emit: String => Unit): Unit =
    // Colors repeat modulo the palette size once there are more than six categories.
    val palette = Vector("#2563eb", "#0f766e", "#b45309", "#7c3aed", "#be123c", "#475569")
    val series = ArrayBuffer.empty[(String, Vector[Double])]
    var labels = Vector.empty[String]
    def escape(value: String) =
      require(value.length <= 80 && !value.exists(Character.isISOControl), "chart labels must be at most 80 printable characters")
      value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    lines(input) { row =>
      val parts = fields(row)
      require(parts.length >= 2 && parts.length <= 25, "expected a category and up to 24 criteria")
      // The first row is the header; its first cell is dropped and the rest become the escaped
      // criterion labels.
      if labels.isEmpty then labels = parts.drop(1).map(escape).toVector
      else
        require(series.size < 24 && parts.length == labels.size + 1, "expected up to 24 equal-width category rows")
        val values = parts.drop(1).map(number).toVector
        require(values.forall(_ >= 0), "stacked bars require nonnegative values")
        series += escape(parts.head) -> values
    }
    require(labels.nonEmpty && series.nonEmpty, "chart needs a header and category rows")
    val width = 100 + labels.size * 120
    val height = 322 + series.size * 18
    // `maximum` is the tallest stacked total; with totals 10 and 46 the scale is 5, so the 46 bar
    // is 230 high and reaches from y 256 up to 26.
    val maximum = labels.indices.map(index => series.iterator.map(_._2(index)).sum).max
    // When every value is zero the scale is 0, so each rect has zero height and no division by
    // zero occurs.
    val scale = if maximum == 0 then 0.0 else 230.0 / maximum
    emit(s"""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 $width $height" role="img">""")
    emit("<title>Stacked counts by criterion</title>")
    labels.zipWithIndex.foreach: (label, index) =>
      active()
      val x = 42 + index * 120
      // Segments stack upward from the y 256 baseline, each one placed above the one before it.
      var top = 256.0
      series.zipWithIndex.foreach { case ((category, values), color) =>
        val size = values(index) * scale
        top -= size
        // The tooltip prints the raw Double value rather than the six-decimal form.
        emit(s"""<rect x="$x" y="${fixed(top)}" width="66" height="${fixed(size)}" fill="${palette(color % palette.size)}"><title>$category: ${values(index)}</title></rect>""")
      }
      emit(s"""<text x="$x" y="276">$label</text>""")
    // Legend entries sit 18 apart below the axis labels, matching the 18 that each category adds
    // to `height`.
    series.zipWithIndex.foreach { case ((category, _), index) =>
      emit(s"""<text x="42" y="${310 + index * 18}" fill="${palette(index % palette.size)}">$category</text>""")
    }
    emit("</svg>")

abstract class ConcatenatedText(op: String) extends PairedStreams(op):
  /**
   * All source lines come before all reference lines, each ending with a newline.
   */
  override protected def runPair(reference: InputStream, source: InputStream, emit: String => Unit, p: JsonNode): Unit =
    lines(source)(value => emit(s"$value\n"))
    lines(reference)(value => emit(s"$value\n"))
