/*
 * Reads two streams into memory under size caps, one as BED intervals and, for the sequence
 * operations, the other as FASTA. bed_extract_fasta, bed_mask_fasta and bed_nucleotide_content
 * look up each interval by the first word of a FASTA title and emit extracted sequences, masked
 * records or per-interval base counts. Other operations sweep both BED tracks' boundaries per
 * chromosome and emit one row per covered segment.
 */
package xstream.galaxy
import com.fasterxml.jackson.databind._
import java.io.InputStream;import java.util.Locale

abstract class GenomeStreams(op: String) extends PairedStreams(op) {
  override protected def format = if(Set("bed_extract_fasta","bed_mask_fasta")(operation)) "fasta" else "tsv"
  case class Region(f: Vector[String], a: Long, z: Long) { def chr = f.head }
  private def beds(in: InputStream): Vector[Region] = {
    val out = scala.collection.mutable.ArrayBuffer.empty[Region]; var n=0L
    lines(in){s=> if(s.nonEmpty && !s.startsWith("#")){
      // Each line is charged its length plus 64 against an 8 MiB budget, and at most 100000
      // intervals are kept.
      active(); n+=s.length+64; require(n<=8*1024*1024 && out.size<100000,"interval buffer exceeded")
      val f=s.split("\t",-1).toVector; require(f.size>=3 && f.head.nonEmpty && !f.head.exists(_.isWhitespace),"BED3 required")
      val a=f(1).toLong; val z=f(2).toLong; require(a>=0&&z>a&&z<=Int.MaxValue,"invalid BED interval"); out += Region(f,a,z)
    }}; out.toVector
  }
  private def fasta(in: InputStream): Vector[(String,String)] = {
    val out = scala.collection.mutable.ArrayBuffer.empty[(String,String)]; var h:Option[String]=None
    val seq=new StringBuilder; var n=0L
    // Nothing is added before the first header; records keep the full title, and IDs are its text
    // up to the first whitespace.
    def flush() = h.foreach{x=>require(out.size<100000,"too many sequences"); out += ((x,seq.toString))}
    lines(in){s=> active(); n+=s.length+1; require(n<=8*1024*1024,"FASTA buffer exceeded")
      if(s.startsWith(">")){flush(); require(s.drop(1).trim.nonEmpty,"missing FASTA title"); h=Some(s.drop(1)); seq.setLength(0)}
      else if(s.nonEmpty){require(h.nonEmpty && s.forall(c=>Genetics.iupac.contains(c.toUpper)),"invalid nucleotide"); seq.append(s)}
    }; flush(); require(out.map(_._1.takeWhile(!_.isWhitespace)).distinct.size==out.size,"duplicate FASTA IDs"); out.toVector
  }
  private def row(s:String)(o:String=>Unit)=o(s+"\n")
  protected def runPair(reference:InputStream,source:InputStream,emit:String=>Unit,p:JsonNode): Unit = {
    // bed_mask_fasta reads BED from reference and FASTA from source; the other two take them the
    // other way round.
    if(Set("bed_extract_fasta","bed_mask_fasta","bed_nucleotide_content")(operation)) {val (regions,sequences)=if(operation=="bed_mask_fasta"){val r=beds(reference);(r,fasta(source))} else {val f=fasta(reference);(beds(source),f)}
      val dna=sequences.map{case(h,s)=>(h.takeWhile(!_.isWhitespace),s)}.toMap
      regions.foreach{r=>require(dna.contains(r.chr)&&r.z<=dna(r.chr).length,"interval outside FASTA reference")}
      if(operation=="bed_mask_fasta"){
        val grouped=regions.groupBy(_.chr)
        for((h,seq)<-sequences){active();val id=h.takeWhile(!_.isWhitespace);val bases=seq.toCharArray
          // Starts add 1 and ends subtract 1, summed per position: [2,5) and [4,8) give
          // (2,1),(4,1),(5,-1),(8,-1), so bases 2 to 7 are masked.
          val events=grouped.getOrElse(id,Vector()).flatMap(r=>Vector((r.a,1),(r.z,-1))).groupMapReduce(_._1)(_._2)(_+_).toVector.sortBy(_._1)
          var depth=0;var start=0L
          for((at,delta)<-events){active();if(depth>0){var i=start;while(i<at){if((i&0xfffL)==0)active();bases(i.toInt)=if(param(p,"soft").asBoolean)bases(i.toInt).toLower else 'N';i+=1}}
            depth+=delta;start=at}
          row(">"+h)(emit);row(new String(bases))(emit)}
      } else for(r<-regions){active();val raw=dna(r.chr).substring(r.a.toInt,r.z.toInt)
        if(operation=="bed_extract_fasta"){val stranded=param(p,"stranded").asBoolean
          require(!stranded||(r.f.size>=6&&Set("+","-")(r.f(5))),"BED6 strand required")
          val strand=if(stranded)r.f(5) else ""
          val seq=if(strand=="-") raw.reverse.map(Genetics.complement(_)) else raw
          row(s">${r.chr}:${r.a}-${r.z}${if(stranded)s"(${strand})" else ""}")(emit);row(seq)(emit)}
        else{val seq=raw.toUpperCase(Locale.ROOT);val counts="ACGTN".map(c=>seq.count(_==c));val other=seq.length-counts.sum
          def fmt(v:Double)=String.format(Locale.ROOT,"%.6f",v)
          val at=(counts(0)+counts(3)).toDouble/seq.length;val gc=(counts(1)+counts(2)).toDouble/seq.length
          row((r.f++Vector(fmt(at),fmt(gc))++counts.map(_.toString)++Vector(other.toString,seq.length.toString)).mkString("\t"))(emit)}}
    } else {
    // Track index 0 is source and 1 is reference, which sets the column and track-number order.
    val right=beds(reference);val left=beds(source);val tracks=Vector(left,right);val grouped=tracks.map(_.groupBy(_.chr))
    val chromosomes=(left.map(_.chr)++right.map(_.chr)).distinct.sorted
    if(operation=="bed_union_bedgraph") tracks.foreach(_.groupBy(_.chr).values.foreach{all=>var end=0L;for(r<-all.sortBy(_.a)){active();require(r.f.size==4&&r.a>=end,"nonoverlapping BED4 required");end=r.z}})
    // sweep over the interval boundaries of both tracks, per chromosome
    for(chr<-chromosomes){active()
      val values=grouped.map(_.getOrElse(chr,Vector()).sortBy(_.a))
      val events=scala.collection.mutable.Map.empty[Long,scala.collection.mutable.ArrayBuffer[(Int,Int,Region)]]
      values.zipWithIndex.foreach{case(rows,i)=>rows.foreach{r=>events.getOrElseUpdate(r.a,scala.collection.mutable.ArrayBuffer.empty)+=((i,1,r));events.getOrElseUpdate(r.z,scala.collection.mutable.ArrayBuffer.empty)+=((i,-1,r))}}
      val activeCounts=Array(0,0);val current=Array("","");var previous=0L
      var pending=Option.empty[(Long,Long,Vector[String])]
      def flush()=pending.foreach{case(a,z,v)=>row((Vector(chr,a.toString,z.toString)++v).mkString("\t"))(emit)}
      for((at,changes)<-events.toVector.sortBy(_._1)){active()
        // Each covered span from previous to at gets, for multi-intersect, the covering-track
        // count, 1-based track list and 0/1 flags; otherwise each track's fourth column from its
        // latest started interval, or filler.
        if(at>previous&&activeCounts.exists(_>0)){val fields=if(operation=="bed_multi_intersect"){val flags=activeCounts.map(n=>if(n>0)1 else 0);Vector(flags.sum.toString,flags.indices.filter(flags(_)>0).map(_+1).mkString(","))++flags.map(_.toString)}
          else activeCounts.indices.map(i=>if(activeCounts(i)>0)current(i) else param(p,"filler").asText).toVector
          // Only multi-intersect merges a segment into an adjacent pending one with equal fields:
          // source [0,10) and reference [5,10) give 0-5 "1 1 1 0" and 5-10 "2 1,2 1 1".
          if(operation=="bed_multi_intersect"&&pending.exists(x=>x._2==previous&&x._3==fields)) pending=pending.map(x=>(x._1,at,fields)) else{flush();pending=Some((previous,at,fields))}}
        else if(at>previous){flush();pending=None}
        // Ends (-1) sort before starts, so an interval starting where another ends sets current
        // afterwards.
        for((i,d,r)<-changes.sortBy(_._2)){activeCounts(i)+=d; if(d>0)current(i)=r.f.lift(3).getOrElse("")}
        previous=at}
      flush()}
    }
  }
}
