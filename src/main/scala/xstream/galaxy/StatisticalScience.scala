/*
 * Reads a tab-separated numeric table into memory and, depending on the operation, writes a
 * histogram, an SVG scatterplot, principal component scores, a one-sample t test, logistic
 * regression coefficients, or linear regression results through emit. run first buffers every row
 * under size limits, then dispatches on operation. The local regression helper serves both linear
 * regression and partial R squared, and StatisticalMath supplies the solver and the incomplete
 * beta used for p values.
 */
package xstream.galaxy

import java.io.InputStream
import java.util.Locale
import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters._
import scala.collection.mutable.ArrayBuffer

abstract class StatisticalScience(op: String) extends ExtendedOperator(op) {
  override protected def format = if (operation == "scatterplot") "svg" else "tsv"
  private def columns(p: JsonNode, key: String) = {
    // Column parameters are 1-based and become 0-based here, so [2, 5] yields Vector(1, 4); an
    // empty or repeated list is rejected.
    val a = param(p, key).elements.asScala.map(_.asInt - 1).toVector
    require(a.nonEmpty && a.distinct.size == a.size, "unique nonempty column list required"); a
  }
  override protected def validate(p: JsonNode) = {
    super.validate(p)
    if (Set("linear_regression", "partial_r_square", "logistic_regression")
      .contains(operation)) {
      val x = columns(p, "predictor_columns")
      require(!x.contains(param(p, "response_column").asInt - 1),
        "response cannot be predictor")
    }
    if (operation == "pca") columns(p, "columns")
  }
  protected def run(in: InputStream, emit: String => Unit, p: JsonNode) = {
    val buffer = ArrayBuffer.empty[Array[Double]]; var chars = 0L; var width = 0
    lines(in) { s => active()
      if (s.nonEmpty && !s.startsWith("#")) {
        val fields = s.split("\t", -1)
        // Blank and # lines never reach this, so the first data line fixes the width for all later
        // lines.
        if (width == 0) width = fields.length
        require(fields.length == width && width <= 128, "rectangular numeric TSV required")
        // Each line is charged its length plus 64 toward an 8 MiB (8L << 20) cap, and at most
        // 10000 rows are kept.
        chars += s.length + 64L
        require(chars <= (8L << 20) && buffer.size < 10000, "table buffer limit exceeded")
        val a = fields.map(_.toDouble)
        require(a.forall(x => x.isFinite && math.abs(x) <= 1e12),
          "bounded finite numeric data required")
        buffer += a } }
    val rows = buffer.toVector; require(rows.nonEmpty, "numeric observations required")
    val count = rows.size

    def row(s: String) = emit(s + "\n")
    def int(k: String) = param(p, k).asInt
    def fmt(v: Double) = { require(v.isFinite, "nonfinite result")
      // Locale.ROOT keeps the decimal point a dot; magnitudes under 5e-7 print as 0.000000 so tiny
      // negatives never show as -0.000000.
      String.format(Locale.ROOT, "%.6f", if (math.abs(v) < 0.0000005) 0.0 else v) }
    def col(index: Int) = { require(index >= 0 && index < width, "selected column missing")
      rows.map(_(index)).toArray }
    def single = col(int("column") - 1)
    def centered(x: Array[Double]) = { val mean = x.sum / x.length; mean -> x.map(_ - mean) }
    // Least squares on standardized predictors via Gram-Schmidt QR; returns coefficients and residual sum of squares
    def regression(indices: Vector[Int], y: Array[Double]) = {
      // Needs more rows than predictors plus one, so two predictors need at least four rows.
      require(count > indices.size + 1, "insufficient regression observations")
      val values = indices.map(i => centered(col(i)))
      // Scale is the population standard deviation (dividing by count); the design holds a column
      // of ones followed by each standardized predictor.
      val scale = values.map(x => math.sqrt(x._2.map(v => v * v).sum / count))
      require(scale.forall(_ > 1e-12), "constant predictor")
      val design = Vector(Array.fill(count)(1.0)) ++
        values.zip(scale).map { case ((_, v), s) => v.map(_ / s) }
      val size = design.size; val q = Array.ofDim[Double](size, count)
      val r = Array.ofDim[Double](size, size)
      for (j <- design.indices) { active(); val v = design(j).clone()
        // two orthogonalization passes for numerical stability
        for (_ <- 0 until 2; i <- 0 until j) {
          // r(i)(j) sums the projections from both passes, so each design column equals q times r
          // for the triangular solve below.
          val p = v.indices.map(k => q(i)(k) * v(k)).sum; r(i)(j) += p
          v.indices.foreach(k => v(k) -= p * q(i)(k)) }
        val norm = math.sqrt(v.map(x => x * x).sum)
        // The threshold grows with sqrt(count), the norm of the intercept column, so collinear
        // predictors are rejected relative to data size.
        require(norm > math.sqrt(count) * 1e-10, "rank-deficient predictors")
        r(j)(j) = norm; v.indices.foreach(k => q(j)(k) = v(k) / norm) }
      val rhs = q.map(v => v.indices.map(i => v(i) * y(i)).sum)
      // The rows of q are orthonormal, so solving r times coef = q times y gives the least-squares
      // coefficients of the standardized design.
      val coef = StatisticalMath.solve(r, rhs)
      val residual = (0 until count).map { i => active()
        val predicted = design.indices.map(j => design(j)(i) * coef(j)).sum
        math.pow(y(i) - predicted, 2) }.sum
      // Coefficients return to original units: with scaled coefficient 2 and scale 0.5 the slope
      // is 4, and the intercept subtracts 4 times that predictor's mean.
      val slopes = indices.indices.map(j => coef(j + 1) / scale(j)).toArray
      val intercept = coef(0) - indices.indices.map(j => slopes(j) * values(j)._1).sum
      (Array(intercept) ++ slopes) -> residual
    }

    operation match {
      case "histogram" =>
        // A constant column gets a unit-wide range around its value so step is nonzero.
        val x = single; val lo = if (x.min == x.max) x.min - .5 else x.min
        val hi = if (x.min == x.max) x.max + .5 else x.max
        val step = (hi - lo) / int("bins"); val c = Array.fill(int("bins"))(0)
        // The maximum maps to index bins, so it is clamped into the last bin: with range 0..10 and
        // 5 bins, v = 10 gives 5, counted in bin 4.
        x.foreach { v => active(); c(math.min(int("bins") - 1, ((v - lo) / step).toInt)) += 1 }
        row("lower\tupper\tcount")
        // The last upper bound prints hi itself rather than lo + bins*step, which may round away
        // from it.
        c.indices.foreach { i => row(s"${fmt(lo + i * step)}\t${fmt(if (i == c.length - 1) hi else lo + (i + 1) * step)}\t${c(i)}") }
      case "scatterplot" =>
        val x = col(int("x_column") - 1); val y = col(int("y_column") - 1)
        val xmin = x.min; val xmax = x.max; val ymin = y.min; val ymax = y.max
        // Normalizes to 0..1; a constant axis puts every point at the middle.
        def c(v: Double, lo: Double, hi: Double) = if (hi == lo) .5 else (v - lo) / (hi - lo)
        emit("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 640 420\">" +
          "<path d=\"M40 20V380H620\" fill=\"none\" stroke=\"#64748b\"/>")
        x.indices.foreach { i => active()
          // Points fill x from 40 to 620 and y from 380 up to 20, flipping y because the SVG y
          // axis points down.
          emit(s"<circle cx=\"${fmt(40 + 580 * c(x(i), xmin, xmax))}\" cy=\"${fmt(380 - 360 * c(y(i), ymin, ymax))}\" r=\"3\" fill=\"#0891b2\"/>") }
        row("</svg>")
      case "pca" =>
        require(count >= 2, "PCA needs two observations")
        val indices = columns(p, "columns"); val data = indices.map(i => centered(col(i))._2)
        val dimension = data.size
        // Sample covariance of the selected columns, dividing by count - 1.
        val a = Array.tabulate(dimension, dimension) { (i, j) => data(i).indices.map(k => data(i)(k) * data(j)(k)).sum / (count - 1) }
        // v starts as the identity and accumulates every rotation, so its columns end up as the
        // eigenvectors.
        val v = Array.tabulate(dimension, dimension)((i, j) => if (i == j) 1.0 else 0.0)
        // The convergence tolerance is relative to the largest diagonal entry, with 1 as the
        // floor.
        val norm = math.max(1.0, a.indices.map(i => math.abs(a(i)(i))).max)
        // Jacobi eigenvalue iteration on the covariance matrix
        var converged = dimension == 1; var iter = 0
        while (!converged && iter < 100 * dimension * dimension) { active()
          // Each step rotates away the off-diagonal entry with the largest magnitude.
          val (pivot, q) = (for (i <- 0 until dimension; j <- i + 1 until dimension) yield (i, j)).maxBy { case (i, j) => math.abs(a(i)(j)) }
          if (math.abs(a(pivot)(q)) <= norm * 1e-13) converged = true else {
            val angle = 0.5 * math.atan2(2 * a(pivot)(q), a(q)(q) - a(pivot)(pivot))
            val co = math.cos(angle); val si = math.sin(angle)
            val app = co * co * a(pivot)(pivot) - 2 * si * co * a(pivot)(q) + si * si * a(q)(q)
            val aqq = si * si * a(pivot)(pivot) + 2 * si * co * a(pivot)(q) + co * co * a(q)(q)
            for (k <- 0 until dimension if k != pivot && k != q) {
              val ap = a(k)(pivot); val aq = a(k)(q)
              a(k)(pivot) = co * ap - si * aq; a(pivot)(k) = a(k)(pivot)
              a(k)(q) = si * ap + co * aq; a(q)(k) = a(k)(q) }
            a(pivot)(pivot) = app; a(q)(q) = aqq; a(pivot)(q) = 0; a(q)(pivot) = 0
            for (i <- 0 until dimension) {
              val vip = v(i)(pivot); val viq = v(i)(q)
              v(i)(pivot) = co * vip - si * viq; v(i)(q) = si * vip + co * viq } }
          iter += 1 }
        require(converged, "PCA eigensolver did not converge")
        // Components are sorted by descending eigenvalue (the diagonal), ties by index.
        val order = (0 until dimension).sortBy(i => (-a(i)(i), i))
        // orient each component so its largest loading is positive
        val signs = order.map { j => val k = (0 until dimension).maxBy(i => (math.abs(v(i)(j)), -i)); if (v(k)(j) < 0) -1 else 1 }
        row("row\t" + order.indices.map(i => s"PC${i + 1}").mkString("\t"))
        // Each score is the centered row projected onto the component with its sign flip applied;
        // rows are numbered from 1.
        for (k <- 0 until count) { active(); row(s"${k + 1}\t" + order.zip(signs).map { case (j, sign) => fmt(data.indices.map(i => data(i)(k) * v(i)(j) * sign).sum) }.mkString("\t")) }
      case "statistical_hypothesis_testing" =>
        val x = single; require(count >= 2, "two observations required"); val (mean, c) = centered(x)
        val variance = c.map(v => v * v).sum / (count - 1)
        require(variance > 0, "positive sample variance required")
        // The null mean arrives in thousandths, so 2500 means 2.5.
        val t = (mean - int("null_mean_x1000") / 1000.0) / math.sqrt(variance / count)
        val df = count - 1
        val p = StatisticalMath.betaTail(df / (df + t * t), df / 2.0, .5)
        row("n\tmean\tt_statistic\tdegrees_freedom\tp_value")
        row(s"$count\t${fmt(mean)}\t${fmt(t)}\t$df\t${fmt(math.max(0, math.min(1, p)))}")
      case "logistic_regression" =>
        val indices = columns(p, "predictor_columns"); val y = col(int("response_column") - 1)
        require(y.forall(v => v == 0 || v == 1) && y.distinct.length == 2 && count > indices.size + 1,
          "binary response with both classes and enough rows required")
        val raw = indices.map(i => centered(col(i)))
        val scales = raw.map { case (_, c) => math.sqrt(c.map(v => v * v).sum / count) }
        require(scales.forall(_ > 1e-12), "constant predictor")
        val design = Array.tabulate(count, indices.size + 1)((i, j) => if (j == 0) 1.0 else raw(j - 1)._2(i) / scales(j - 1))
        // Ridge strength is given in thousandths and applies to every coefficient except the
        // intercept.
        val terms = indices.size + 1; val ridge = int("ridge_x1000") / 1000.0
        // penalized negative log-likelihood; the intercept is not penalized
        def objective(b: Array[Double]) = { var loss = 0.0
          for (i <- 0 until count) { if ((i & 255) == 0) active(); val z = (0 until terms).map(j => design(i)(j) * b(j)).sum
          // max(z,0) + log1p(exp(-|z|)) equals log(1+e^z) without overflow: for z = 800 it gives
          // 800 where exp(800) is infinite.
          loss += math.max(z, 0) + math.log1p(math.exp(-math.abs(z))) - y(i) * z }
          loss + ridge * b.drop(1).map(v => v * v).sum / 2 }
        // Newton iterations with backtracking line search
        var beta = Array.fill(terms)(0.0); var converged = false; var iter = 0
        while (!converged && iter < 100) { active()
          val gradient = Array.fill(terms)(0.0); val hessian = Array.ofDim[Double](terms, terms)
          for (i <- 0 until count) { if ((i & 255) == 0) active()
            val z = (0 until terms).map(j => design(i)(j) * beta(j)).sum
            // Each branch only exponentiates a nonpositive number, so the sigmoid never overflows.
            val mu = if (z >= 0) 1 / (1 + math.exp(-z)) else { val e = math.exp(z); e / (1 + e) }
            // Weights are floored at 1e-12 so the Hessian stays solvable when fitted probabilities
            // saturate at 0 or 1.
            val w = math.max(1e-12, mu * (1 - mu))
            for (j <- 0 until terms) { gradient(j) += design(i)(j) * (mu - y(i)); for (k <- 0 until terms) hessian(j)(k) += design(i)(j) * design(i)(k) * w } }
          for (j <- 1 until terms) { gradient(j) += ridge * beta(j); hessian(j)(j) += ridge }
          val delta = StatisticalMath.solve(hessian, gradient); val before = objective(beta)
          var step = 1.0; var candidate = beta.indices.map(j => beta(j) - step * delta(j)).toArray
          // The step halves until the objective rises by no more than 1e-12, failing once it drops
          // to 1e-8.
          while (objective(candidate) > before + 1e-12 && step > 1e-8) { active(); step /= 2
            candidate = beta.indices.map(j => beta(j) - step * delta(j)).toArray }
          // Convergence is judged on the change actually applied, step times delta, not the full
          // Newton step.
          require(step > 1e-8, "logistic line search failed"); converged = delta.map(v => math.abs(step * v)).max < 1e-8
          beta = candidate; iter += 1 }
        require(converged, "logistic regression did not converge")
        val slopes = indices.indices.map(j => beta(j + 1) / scales(j))
        val intercept = beta(0) - slopes.indices.map(j => slopes(j) * raw(j)._1).sum
        row("term\tcoefficient"); row(s"intercept\t${fmt(intercept)}")
        indices.zip(slopes).foreach { case (c, v) => row(s"column_${c + 1}\t${fmt(v)}") }
      case "linear_regression" | "partial_r_square" =>
        val indices = columns(p, "predictor_columns")
        val y = col(int("response_column") - 1); val (coef, sse) = regression(indices, y)
        if (operation == "linear_regression") {
          row("term\tcoefficient"); row(s"intercept\t${fmt(coef(0))}")
          indices.zipWithIndex.foreach { case (c, j) => row(s"column_${c + 1}\t${fmt(coef(j + 1))}") }
          val total = centered(y)._2.map(v => v * v).sum
          // A constant response has zero total sum of squares and reports 1; otherwise 1 - SSE/SST
          // is floored at 0.
          row("r_squared\t" + fmt(if (total == 0) 1 else math.max(0, 1 - sse / total)))
        } else {
          row("column\tpartial_r_squared")
          indices.foreach { index =>
            // Refits without this predictor; with a single predictor the reduced model is
            // intercept only.
            val reduced = regression(indices.filterNot(_ == index), y)._2
            // Partial R squared is (SSE_reduced - SSE_full)/SSE_reduced, clamped to 0..1, and 0
            // when the reduced fit is already exact.
            row(s"${index + 1}\t${fmt(if (reduced == 0) 0 else math.max(0, math.min(1, (reduced - sse) / reduced)))}") } }
      case _ =>
        throw new IllegalArgumentException("unknown statistical operation")
    }
  }
}
