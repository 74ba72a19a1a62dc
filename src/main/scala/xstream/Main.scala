/*
 * Command-line entry point: it parses the operator name, JSON parameters and PORT=FILE inputs,
 * then runs, infers or previews the operator. The run command writes the operator's result stream
 * to out through a FileContext that is closed even on failure. The infer command prints one JSON
 * line per output, and preview prints each output's sampled head under a header line. The execute
 * method returns 0 on success, 1 on any exception and 2 when the arguments do not match the usage,
 * and main exits with that code.
 */
package xstream

import java.io.{OutputStream, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import xstream.data.Data
import xstream.execution.PreviewLimits

/** `xstream run|infer|preview OPERATOR PARAMS_JSON [PORT=FILE ...]` */
object Main {
  val usage = "usage: xstream run|infer|preview OPERATOR PARAMS_JSON [PORT=FILE ...]"

  def main(args: Array[String]): Unit = {
    val code = execute(args.toVector, System.out, System.err)
    System.out.flush()
    System.exit(code)
  }

  /** Runs one command; the `result` output goes to `out`, errors to `err`. Returns the exit code. */
  def execute(args: Vector[String], out: OutputStream, err: PrintStream): Int = args match {
    // Needs at least three arguments and one of the three known commands; anything else prints the
    // usage text.
    case Vector(command, name, json, ports*) if Set("run", "infer", "preview")(command) =>
      try {
        val operator = Catalog.operators.getOrElse(name, throw new IllegalArgumentException(s"unknown operator: $name"))
        val params = Data.mapper.readTree(json)
        // Each input is split at the first equals sign, so a path may itself contain one, and a
        // repeated port keeps its last file.
        val inputs = ports.map { port =>
          val i = port.indexOf('=')
          require(i > 0, s"input must be PORT=FILE: $port")
          val file = Paths.get(port.substring(i + 1))
          require(Files.isRegularFile(file), s"no such file: $file")
          port.substring(0, i) -> file
        }.toMap
        val limits = PreviewLimits()
        // Lazy, so the run command never samples the input files.
        lazy val descriptors = inputs.map { case (port, file) => port -> FileContext.descriptor(file, limits) }
        command match {
          case "run" =>
            val ctx = new FileContext(params, inputs, out)
            try operator.process(ctx) finally ctx.close()
          case "infer" =>
            operator.inferOutputs(descriptors, params).outputs.toVector.sortBy(_._1).foreach { case (port, d) =>
              val node = Data.mapper.createObjectNode().put("output", port).put("status", d.status)
              d.representations.toVector.sorted.foreach(node.withArray("representations").add)
              d.formats.toVector.sorted.foreach(node.withArray("formats").add)
              d.schema.foreach(s => node.put("schema", s.toString))
              out.write((node.toString + "\n").getBytes(UTF_8))
            }
          case _ =>
            operator.previewOutputs(descriptors, params, limits).toVector.sortBy(_._1).foreach { case (port, s) =>
              val body = if (s.representation == "bytes") new String(s.data.toArray, UTF_8) else s.rows.map(_.toString + "\n").mkString
              out.write(s"== $port (${s.representation}, ${s.format}, truncated: ${s.truncated})\n$body".getBytes(UTF_8))
              if (body.nonEmpty && !body.endsWith("\n")) out.write('\n')
            }
        }
        out.flush()
        0
      } catch {
        // Failed require calls carry a fixed prefix, which is stripped here so the message reads
        // as written.
        case e: IllegalArgumentException => err.println(s"error: ${e.getMessage.stripPrefix("requirement failed: ")}"); 1
        case e: Exception => err.println(s"error: $e"); 1
      }
    case _ => err.println(usage); 2
  }
}
