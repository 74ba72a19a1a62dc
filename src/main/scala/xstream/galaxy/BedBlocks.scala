/*
 * Splits each non-blank, non-# BED12 line into one BED6 line per block, keeping name, score and
 * strand. The line's fields, interval and block lists are validated first; each block is then
 * checked and emitted in turn, so a bad later block fails after earlier blocks of that line were
 * emitted.
 */
package xstream.galaxy
import com.fasterxml.jackson.databind._

/** Validates BED12 and emits exact BED6 blocks. */
abstract class BedBlocks(op: String) extends ExtendedOperator(op) {
  override protected def format = "bed"

  protected def run(input: java.io.InputStream, emit: String => Unit, p: JsonNode): Unit = lines(input) { s =>
    if (s.nonEmpty && !s.startsWith("#")) {
      active()
      val f = s.split("\t", -1).toVector
      require(f.size == 12, "BED12 required")
      val start = f(1).toLong; val end = f(2).toLong
      require(f(0).nonEmpty && start >= 0 && end > start && end <= Int.MaxValue && Set("+", "-", ".")(f(5)), "invalid BED12 interval")
      val count = f(9).toInt
      require(count > 0 && count <= 100000, "invalid block count")
      // A trailing comma is dropped, so "10,20," gives two sizes, while the -1 limit keeps empty
      // entries so that "10,,20" fails on toLong.
      val sizes = f(10).stripSuffix(",").split(",", -1).map(_.toLong)
      val offsets = f(11).stripSuffix(",").split(",", -1).map(_.toLong)
      require(sizes.length == count && offsets.length == count, "block count mismatch")
      var last = 0L
      for (i <- sizes.indices) {
        active()
        // last is the previous block's end offset, so blocks must ascend without overlap: start
        // 100, end 200, offsets 0,50, sizes 10,20 give 100-110 and 150-170.
        require(sizes(i) > 0 && offsets(i) >= last && offsets(i) + sizes(i) <= end - start, "invalid BED12 blocks")
        val a = start+offsets(i); val z = a + sizes(i); last = offsets(i) + sizes(i)
        emit(Vector(f(0), a.toString, z.toString, f(3), f(4), f(5)).mkString("\t") + "\n")
      }
    }
  }
}
