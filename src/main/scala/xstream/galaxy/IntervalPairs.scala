/*
 * Computes paired interval operations between a reference and a source stream of tab-separated BED
 * rows, and emits tab-separated result rows. runPair loads both inputs as validated Bed records.
 * It then either sums a genome-wide Jaccard score or compares each source interval with the
 * reference intervals on its chromosome and emits rows for the chosen operation. Shared helpers
 * measure, merge and compare half-open ranges, and active() is called throughout for cancellation.
 */
package xstream.galaxy

import com.fasterxml.jackson.databind.JsonNode
import java.io._
import scala.collection.mutable.ArrayBuffer

abstract class IntervalPairs(op:String) extends PairedStreams(op):
  case class Bed(fields:Vector[String],start:Long,end:Long):
    def chrom:String=fields.head; def strand:String=fields.lift(5).getOrElse("."); def text:String=fields.mkString("\t")
  override protected def format:String=if Set("bed_intersect","bed_subtract","bed_window")(operation) then "bed" else "tsv"
  protected def runPair(reference:InputStream,source:InputStream,emit:String=>Unit,p:JsonNode):Unit=
    def row(s:String)=emit(s+"\n")
    // Skips blank and # lines and needs three columns, a non-blank chromosome and 0 <= start < end
    // <= Int.MaxValue; the budget counts each line's length plus 64 up to 8388608, with at most
    // 100000 rows per input.
    def read(in:InputStream)=
      val all=ArrayBuffer.empty[Bed]; var chars=0L
      lines(in){s=> if s.nonEmpty&&(!s.startsWith("#")) then {
        active(); val f=s.split("\t",-1).toVector
        require(f.size>=3&&f(0).nonEmpty&&f(0).forall(!_.isWhitespace),"BED3 required")
        val a=f(1).toLong; val z=f(2).toLong
        require(a>=0&&z>a&&z<=Int.MaxValue,"positive half-open BED required")
        chars+=s.length+64; require(chars<=8388608&&all.size<100000,"BED buffer exceeded"); all+=Bed(f,a,z)}}
      all.toVector
    val b=read(reference); val a=read(source)
    // Source rows times reference rows must stay within the cap, so 4000 by 4000 passes and 4001
    // by 4000 fails.
    require(a.size.toLong*b.size<=16000000,"interval comparison budget exceeded")
    val groups=b.groupBy(_.chrom); var comparisons=0L
    // checks for cancellation every 1024 comparisons
    def visit():Unit={comparisons+=1;if (comparisons&1023)==0 then active()}
    // Overlap length in bases: [10,20) and [15,30) give 5, while touching [10,20) and [20,30) give
    // 0.
    def overlap(x:Bed,y:Bed)=math.max(0L,math.min(x.end,y.end)-math.max(x.start,y.start))
    def candidates(x:Bed)=groups.getOrElse(x.chrom,Vector.empty)
    def fmt(v:Double)=String.format(java.util.Locale.ROOT,"%.6f",v)
    // Sorts by start and merges overlapping or touching ranges, so (1,5),(5,8),(9,12) become
    // (1,8),(9,12).
    def union(v:Vector[(Long,Long)])=
      val out=ArrayBuffer.empty[(Long,Long)]
      for ((s,e)<-v.sortBy(_._1)) { active(); if out.isEmpty||s>out.last._2 then out+=((s,e)) else out(out.size-1)=(out.last._1,math.max(e,out.last._2)) }
      out.toVector
    // zero when overlapping, otherwise the gap plus one
    def distance(y:Bed,x:Bed)={ if overlap(x,y)>0 then 0L else if y.start>=x.end then y.start-x.end+1 else x.start-y.end+1 }
    if operation=="bed_jaccard" then
      val ga=a.groupBy(_.chrom); val keys=(a.map(_.chrom)++b.map(_.chrom)).distinct
      var inter=0L; var uni=0L
      for chr<-keys do
        val x=union(ga.getOrElse(chr,Vector.empty).map(v=>(v.start,v.end)))
        val y=union(groups.getOrElse(chr,Vector.empty).map(v=>(v.start,v.end)))
        var i=0;var j=0
        // Sweeps both merged lists, advancing whichever range ends first; source [0,10) against
        // reference [5,15) gives intersection 5, union 15 and jaccard 0.333333.
        while i<x.size&&j<y.size do
          active(); inter+=math.max(0,math.min(x(i)._2,y(j)._2)-math.max(x(i)._1,y(j)._1))
          if x(i)._2<y(j)._2 then i+=1 else j+=1
        uni+=union(x++y).map(t=>t._2-t._1).sum
      row("intersection\tunion\tjaccard"); row(s"$inter\t$uni\t${fmt(if uni==0 then 0.0 else inter.toDouble/uni)}")
    else for x<-a do
      active()
      val all=candidates(x)
      val hits=all.filter{y=>visit();overlap(x,y)>0}
      operation match
        case "bed_intersect"=> for y<-hits do row(x.fields.updated(1,math.max(x.start,y.start).toString).updated(2,math.min(x.end,y.end).toString).mkString("\t"))
        case "bed_subtract"=>
          // Emits the gaps between merged clipped hits, so x=[0,100) with hits [10,20) and [50,60)
          // yields [0,10), [20,50) and [60,100).
          val clipped=union(hits.map(y=>(math.max(x.start,y.start),math.min(x.end,y.end))))
          var cursor=x.start
          for (s,e)<-clipped do
            if s>cursor then row(x.fields.updated(1,cursor.toString).updated(2,s.toString).mkString("\t"))
            cursor=math.max(cursor,e)
          if cursor<x.end then row(x.fields.updated(1,cursor.toString).updated(2,x.end.toString).mkString("\t"))
        case "bed_window"=>
          val window=param(p,"window").asInt.toLong
          // Scans every reference on the same chromosome, not only overlapping hits, since a match
          // may lie up to window bases away; the left edge is clamped at zero.
          for y<-all do
            visit()
            if y.end>math.max(0L,x.start-window)&&y.start<x.end+window then
              row(x.text+"\t"+y.text)
        case "bed_coverage"=>
          // Merging before summing avoids double counting, so hits [10,30) and [20,40) inside
          // x=[0,100) give 2 hits, 30 covered bases and 0.300000.
          val covered=union(hits.map(y=>(math.max(x.start,y.start),math.min(x.end,y.end)))).map(t=>t._2-t._1).sum
          row(x.text+"\t"+hits.size+"\t"+covered+"\t"+(x.end-x.start)+"\t"+fmt(covered.toDouble/(x.end-x.start)))
        case "bed_map"=>
          // The column parameter is one-based, and a source with no overlapping reference gets
          // ".".
          val col=param(p,"column").asInt-1
          val values=hits.map{y=>require(col<y.fields.size,"mapped column missing");val v=y.fields(col).toDouble;require(v.isFinite&&math.abs(v)<=1e100,"finite bounded number required");v}
          val result=if values.isEmpty then "." else {
            val v=param(p,"operation").asText match
              case "sum"=>values.sum; case "mean"=>values.sum/values.size; case "min"=>values.min; case "max"=>values.max
            require(v.isFinite,"numeric overflow"); fmt(v) }
          row(x.text+"\t"+result)
        case "bed_closest"=>
          // Every reference tied at the smallest distance is emitted.
          if all.isEmpty then row(x.text+"\t.\t-1\t-1\t-1") else
            val d=all.map(y=>distance(y,x)).min
            for y<-all if distance(y,x)==d do row(x.text+"\t"+y.text+"\t"+d)
        case "bed_annotate"=>
          val covered=union(hits.map(y=>(math.max(x.start,y.start),math.min(x.end,y.end)))).map(t=>t._2-t._1).sum
          row(x.text+"\t"+hits.size+"\t"+fmt(covered.toDouble/(x.end-x.start)))
        case "interval_weighted_average"=>
          val column=param(p,"column").asInt-1; val allowZeros=param(p,"allow_zeros").asBoolean
          var total=0L; var weighted=0.0
          for y<-hits do
            require(column<y.fields.size,"reference value column is missing")
            val value=y.fields(column).toDouble; require(value.isFinite&&math.abs(value)<=1e100,"expected a bounded finite reference value")
            // Each value is weighted by its overlap in bases, so x=[0,10) with value 2 on [0,4)
            // and 5 on [4,10) gives (8+30)/10 = 3.8000; no weight yields NA.
            if allowZeros||value!=0.0 then { val weight=overlap(x,y); weighted+=value*weight; total+=weight }
          val result=if total==0 then "NA" else String.format(java.util.Locale.ROOT,"%.4f",weighted/total)
          row(x.text+"\t"+result)
        case _=>throw IllegalArgumentException("unknown paired interval operation")
