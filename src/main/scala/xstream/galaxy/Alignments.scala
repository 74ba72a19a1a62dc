/*
 * Streams UTF-8 text line by line through one of several alignment transforms, picked by an
 * operation string: tab-separated rows become FASTA records, SAM alignments are filtered by flag
 * bits, or mapped SAM alignments become interval rows. Each public entry point checks the JSON
 * parameters against that operation's allowed keys and ranges, then hands off to a private
 * byte-stream delegate. The delegate splits input on CR, LF or CRLF and passes each line to a row
 * handler, which writes through a size-checked emit. Thread interruption is polled throughout and
 * raises a cancellation exception.
 */
package xstream.galaxy

import java.io._
import java.nio.charset._
import scala.jdk.CollectionConverters._
import com.fasterxml.jackson.databind.JsonNode
import xstream.execution._
import xstream.operator.{ByteStreamOperator, OperatorContext, TransformOperator}

abstract class AlignmentOperator(val operation: String) extends TransformOperator:
  private def active() =
    if Thread.currentThread().isInterrupted then throw new java.util.concurrent.CancellationException("operator cancelled")

  /**
   * Returns the default when the key is absent; rejects non-integral or out-of-int values and
   * anything outside 0..max, so exclude_flags 70000 fails.
   */
  private def integer(p:JsonNode,key:String,default:Int,max:Int) =
    val n=p.get(key); require(n==null||(n.isIntegralNumber&&n.canConvertToInt),s"$key must be an integer")
    val value=if n==null then default else n.asInt(); require(value>=0&&value<=max,s"$key outside allowed range"); value

  /**
   * Turns one-based text such as "1,3" into zero-based Vector(0,2), with default "1" giving
   * Vector(0); an empty entry, as in "1,,2", fails the pattern.
   */
  private def titleColumns(p:JsonNode)=
    require(!p.has("title_columns")||p.path("title_columns").isTextual,"title_columns must be text")
    val text=p.path("title_columns").asText("1"); require(text.length<=4096,"title_columns too long")
    val cols=text.split(",",-1).toVector; require(cols.nonEmpty&&cols.size<=128&&cols.forall(_.matches("[1-9][0-9]{0,4}")),"use comma-separated one-based title columns")
    cols.map{s=>val n=s.toInt; require(n<=65536,"title column exceeds 65536"); n-1}

  private def validate(p:JsonNode):Unit =
    require(p!=null&&p.isObject,"parameters must be an object")
    val keys=operation match
      case "sam_filter_flags"=>Set("require_flags","exclude_flags")
      case "tabular_to_fasta"=>Set("title_columns","sequence_column")
      case _=>Set("print_all")
    // A field name outside the operation's key set is rejected, so the default branch accepts only
    // print_all.
    require(p.fieldNames.asScala.forall(keys),"unknown parameter")
    operation match
      case "sam_filter_flags"=>
        // A bit that is both required and excluded could never match, so overlapping masks are
        // refused up front.
        val yes=integer(p,"require_flags",0,65535); val no=integer(p,"exclude_flags",0,65535); require((yes&no)==0,"required and excluded flags overlap")
      case "tabular_to_fasta"=>
        titleColumns(p); require(integer(p,"sequence_column",2,65536)>0,"sequence_column must be positive")
      case _=> require(!p.has("print_all")||p.path("print_all").isBoolean,"print_all must be boolean")

  private val delegate=new ByteStreamOperator:
    def outputFormat=operation match
      case "sam_filter_flags"=>"sam"
      case "tabular_to_fasta"=>"fasta"
      case _=>"tsv"
    def transform(input:InputStream,output:OutputStream,p:JsonNode):Unit =
      validate(p); active()
      // The one-character pushback makes CRLF handling possible, and malformed UTF-8 raises an
      // error instead of being replaced.
      val reader=new PushbackReader(new BufferedReader(new InputStreamReader(input,StandardCharsets.UTF_8.newDecoder.onMalformedInput(CodingErrorAction.REPORT)),8192),1); val out=new BufferedWriter(new OutputStreamWriter(output,StandardCharsets.UTF_8),8192)
      // Every parameter is read regardless of operation; absent keys fall back to defaults, so
      // unused ones have no effect.
      val titles=if operation=="tabular_to_fasta" then titleColumns(p) else Vector.empty[Int]; val sequence=integer(p,"sequence_column",2,65536)-1; val yes=integer(p,"require_flags",0,65535); val no=integer(p,"exclude_flags",0,65535)
      if operation=="sam_to_interval" then emit("#chrom\tstart\tend\tstrand\tread_name",out)
      var line=new StringBuilder; var ch=reader.read(); var count=0
      while ch != -1 do
        // Cancellation is polled once every 4096 characters.
        if (count & 4095)==0 then active(); count+=1
        if ch==13||ch==10 then
          // CR, LF and CRLF each end a line
          if ch==13 then
            // A character after CR that is not LF is pushed back to start the next line.
            val next=reader.read(); if next != -1 && next != 10 then reader.unread(next)
          row(line.toString,sequence,titles,yes,no,p,out); line.setLength(0)
        else
          require(line.length<1048576,"line exceeds 1 MiB characters"); line.append(ch.toChar)
        ch=reader.read()
      // A final line without a terminator is still processed.
      if line.nonEmpty then row(line.toString,sequence,titles,yes,no,p,out)
      active(); out.flush()
    private def emit(text:String,out:BufferedWriter)= { active(); require(text.length<=2097152,"output row exceeds 2 MiB characters"); out.write(text); out.write("\n") }
    private def row(line:String,sequence:Int,titles:Vector[Int],yes:Int,no:Int,p:JsonNode,out:BufferedWriter):Unit =
      active()
      if line.isEmpty||line.startsWith("#")||(operation!="tabular_to_fasta"&&line.startsWith("@")) then return
      val fields=line.split("\t",-1)
      if operation=="tabular_to_fasta" then
        // Rows missing a referenced column are skipped silently.
        if sequence>=fields.length||titles.exists(_>=fields.length) then return
        // The size bound is checked before any header string is built.
        val outputSize=titles.foldLeft(0L)(_+fields(_).length)+titles.size+fields(sequence).length+3L
        require(outputSize<=2097152,"output row exceeds 2 MiB characters")
        // Only the first title loses a leading '>'; with titles (0,2) and sequence 1, the row
        // ">r1\tACGT\tchr1" yields ">r1_chr1" followed by ACGT.
        val header=titles.map(fields(_)).updated(0,fields(titles.head).stripPrefix(">")).mkString("_")
        emit(s">$header\n${fields(sequence)}",out)
      else
        require(fields.length>=11,"SAM alignment requires at least 11 fields")
        // A non-numeric flag throws NumberFormatException from toInt.
        val flags=fields(1).toInt; require(flags>=0&&flags<=65535,"invalid SAM flag")
        if operation=="sam_filter_flags" then
          // Keeps a row only if all required bits are set and no excluded bit is; with yes=2 and
          // no=4, flag 99 is kept.
          if (flags&yes)==yes&&(flags&no)==0 then emit(line,out)
        else if fields(2)!="*"&&(flags&4)==0 then
          val position=fields(3).toLong; require(position>0,"mapped SAM position must be positive")
          val cigar=fields(5); val parts="([0-9]+)([MIDNSHP=X])".r
          val matches=parts.findAllMatchIn(cigar).toVector
          // Joining the matches must rebuild the whole CIGAR, so stray characters are rejected.
          require(matches.nonEmpty&&matches.map(_.matched).mkString==cigar,"invalid mapped SAM CIGAR")
          // only M, D, N, = and X operations consume reference bases
          val span=matches.foldLeft(0L){(sum,m)=>val n=m.group(1).toLong; require(n>0,"CIGAR lengths must be positive"); if Set("M","D","N","=","X")(m.group(2)) then Math.addExact(sum,n) else sum}
          require(span>0,"mapped CIGAR must consume reference bases")
          // Converts one-based POS to a zero-based half-open interval: POS 100 with 10M5I20M gives
          // span 30, start 99, end 129.
          val start=position-1; val end=Math.addExact(start,span)
          // Flag bit 0x10 selects the minus strand, and print_all replaces the read name with the
          // full line.
          emit(Vector(fields(2),start.toString,end.toString,if (flags&0x10)==0 then "+" else "-",if p.path("print_all").asBoolean(false) then line else fields(0)).mkString("\t"),out)
  def transform(in:InputStream,out:OutputStream,p:JsonNode):Unit=delegate.transform(in,out,p)
  /**
   * Validating before delegating makes bad parameters fail during inference, preview and
   * processing alike.
   */
  def inferOutputs(in:Map[String,StreamDescriptor],p:JsonNode)=
    validate(p); delegate.inferOutputs(in,p)
  def previewOutputs(in:Map[String,StreamDescriptor],p:JsonNode,l:PreviewLimits)=
    validate(p); delegate.previewOutputs(in,p,l)
  def process(ctx:OperatorContext):Unit=
    validate(ctx.params); delegate.process(ctx)

object TabularToFasta extends AlignmentOperator("tabular_to_fasta")
object SamFilterFlags extends AlignmentOperator("sam_filter_flags")
object SamToInterval extends AlignmentOperator("sam_to_interval")
