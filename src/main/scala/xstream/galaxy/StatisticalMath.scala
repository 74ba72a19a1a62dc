/*
 * Numeric helpers for the statistics operators: a dense linear solver, a log-gamma approximation,
 * and the regularized incomplete beta function, which uses logGamma for its prefactor and a
 * continued fraction whose divisors pass through nonzero.
 */
package xstream.galaxy

object StatisticalMath {
  // Gaussian elimination with partial pivoting
  def solve(a0: Array[Array[Double]], b0: Array[Double]) = {
    val n = b0.length
    // Inputs are cloned so row swaps and elimination leave the caller's arrays untouched; e.g.
    // a=[[0,1],[1,0]], b=[2,3] swaps rows at k=0 and yields x=[3,2].
    val a = a0.map(_.clone())
    val b = b0.clone()
    for (k <- 0 until n) {
      val pivot = (k until n).maxBy(i => math.abs(a(i)(k)))
      require(math.abs(a(pivot)(k)) > 1e-12, "singular linear system")
      val temp = a(k); a(k) = a(pivot); a(pivot) = temp
      val v = b(k); b(k) = b(pivot); b(pivot) = v
      for (i <- k + 1 until n) {
        val f = a(i)(k) / a(k)(k)
        for (j <- k until n) a(i)(j) -= f * a(k)(j)
        b(i) -= f * b(k)
      }
    }
    val x = new Array[Double](n)
    for (i <- (0 until n).reverse) {
      x(i) = (b(i) - (i + 1 until n).map(j => a(i)(j) * x(j)).sum) / a(i)(i)
    }
    require(x.forall(_.isFinite), "nonfinite solution")
    x
  }

  // Lanczos approximation
  def logGamma(z: Double): Double = {
    val c = Vector(676.5203681218851, -1259.1392167224028, 771.3234287776531,
      -176.6150291621406, 12.507343278686905, -0.13857109526572012,
      9.984369578019572e-6, 1.5056327351493116e-7)
    val x = 0.9999999999998099 + c.indices.map(i => c(i) / (z + i)).sum
    val t = z + 6.5
    0.9189385332046727 + (z - 0.5) * math.log(t) - t + math.log(x)
  }

  // Regularized incomplete beta function via its continued fraction
  def betaTail(x: Double, a: Double, b: Double): Double = {
    def cf(x: Double, a: Double, b: Double): Double = {
      var c = 1.0
      var d = 1 / nonzero(1 - (a + b) * x / (a + 1))
      var h = d
      var m = 1
      var converged = false
      // Each pass applies the even and then the odd term of the fraction; it stops once a pass
      // changes the product by under 3e-14, and fails after 300 passes.
      while (m <= 300 && !converged) {
        var aa = m * (b - m) * x / ((a + 2 * m - 1) * (a + 2 * m))
        d = 1 / nonzero(1 + aa * d); c = nonzero(1 + aa / c); h *= d * c
        aa = -(a + m) * (a + b + m) * x / ((a + 2 * m) * (a + 2 * m + 1))
        d = 1 / nonzero(1 + aa * d); c = nonzero(1 + aa / c)
        val delta = d * c; h *= delta
        converged = math.abs(delta - 1) < 3e-14
        m += 1
      }
      require(converged, "beta continued fraction failed")
      h
    }
    if (x <= 0) 0.0
    else if (x >= 1) 1.0
    else if (x > (a + 1) / (a + b + 2)) 1 - betaTail(1 - x, b, a)
    else {
      math.exp(logGamma(a + b) - logGamma(a) - logGamma(b) +
        a * math.log(x) + b * math.log1p(-x)) * cf(x, a, b) / a
    }
  }

  /**
   * Replaces magnitudes below 1e-300, zero included, with positive 1e-300 so the continued
   * fraction never divides by zero.
   */
  private def nonzero(v: Double) = if (math.abs(v) < 1e-300) 1e-300 else v
}
