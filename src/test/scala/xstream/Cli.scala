package xstream

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.ipc.ArrowStreamReader

/** Runs commands the way bin/xstream does, over files written in a fresh folder. */
object Cli {
  final case class Result(code: Int, out: Array[Byte], err: String) {
    def text: String = new String(out, UTF_8)
    /** Arrow output as one JSON object a row; any other output as text. */
    def shown: String = if (out.take(4).sameElements(Array.fill(4)(-1.toByte))) rows.mkString("\n") else text
    def rows: Vector[String] = {
      val reader = new ArrowStreamReader(new ByteArrayInputStream(out), new RootAllocator())
      Iterator.continually(reader.loadNextBatch()).takeWhile(identity).flatMap { _ =>
        val root = reader.getVectorSchemaRoot
        (0 until root.getRowCount).map(i => FileContext.json(root, i).toString)
      }.toVector
    }
  }

  def dir(): Path = { val d = Files.createTempDirectory("xstream"); d.toFile.deleteOnExit(); d }

  /**
   * Inputs are (port, file name, content). A `.items.arrow` input is a CSV of uris made into items by
   * csv_items_source, any other `.arrow` input is CSV parsed by csv_parser.
   */
  def run(command: String, operator: String, params: String, inputs: (String, String, String)*): Result = {
    val d = dir()
    exec(command, operator, params, inputs.map { case (port, name, content) =>
      val file = d.resolve(name)
      val csv = if (name.endsWith(".arrow")) write(d, name + ".csv", content) else write(d, name, content)
      if (name.endsWith(".items.arrow")) Files.write(file, exec("run", "csv_items_source", s"""{"uri":"${csv.toUri}"}""", Nil).out)
      else if (name.endsWith(".arrow")) Files.write(file, exec("run", "csv_parser", "{}", Seq("source" -> csv)).out)
      port -> file
    })
  }

  def run(operator: String, params: String, inputs: (String, String, String)*): Result = run("run", operator, params, inputs*)

  private def write(d: Path, name: String, content: String): Path = Files.writeString(d.resolve(name), content)

  def exec(command: String, operator: String, params: String, inputs: Seq[(String, Path)]): Result = {
    val out = new ByteArrayOutputStream(); val err = new ByteArrayOutputStream()
    val code = Main.execute(Vector(command, operator, params) ++ inputs.map { case (p, f) => s"$p=$f" }, out, new PrintStream(err, true, UTF_8))
    Result(code, out.toByteArray, err.toString(UTF_8))
  }
}
