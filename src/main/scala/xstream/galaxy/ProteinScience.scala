/*
 * Computes protein statistics for each FASTA record and writes them as TSV rows, or as FASTA
 * records for the digest and back-translation operations. ProteinProperties holds the per-residue
 * tables and the charge and isoelectric-point math. ProteinScience.run reads lines, collects each
 * record's header and residues, and passes each finished record to accept, which branches on the
 * operation. Residues are uppercased and checked against the 20-letter alphabet before any table
 * lookup, so those lookups never miss.
 */
package xstream.galaxy

import java.io._; import java.util.Locale; import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters._

object ProteinProperties:
  val alphabet="ACDEFGHIKLMNPQRSTVWY"
  /**
   * Net charge from Henderson–Hasselbalch fractions: the N-terminus (pK 7.5) and H, K and R count
   * as positive; the C-terminus (pK 3.6) and C, D, E and Y count as negative. Each fraction is
   * weighted by that residue's count.
   */
  def charge(counts:Map[Char,Int],ph:Double)=
    def positive(pk:Double)=1.0/(1+math.pow(10.0,ph-pk))
    def negative(pk:Double)=1.0/(1+math.pow(10.0,pk-ph))
    positive(7.5)-negative(3.6)+Vector('H'->6.5,'K'->10.8,'R'->12.5).map{case(c,k)=>counts.getOrElse(c,0)*positive(k)}.sum-
    Vector('C'->8.5,'D'->3.9,'E'->4.1,'Y'->10.1).map{case(c,k)=>counts.getOrElse(c,0)*negative(k)}.sum
  /**
   * Bisection on pH over 0 to 14. Charge falls as pH rises, so a positive charge at the midpoint
   * moves lo up. Eighty halvings shrink the interval far below the six printed decimals.
   */
  def pi(counts:Map[Char,Int])={var lo=0.0;var hi=14.0;for(_<-0 until 80){val m=(lo+hi)/2;if(charge(counts,m)>0)lo=m else hi=m};(lo+hi)/2}
  //Per-residue tables in alphabet order: residue mass, Kyte-Doolittle hydropathy, Eisenberg hydrophobicity and antigenic propensity.
  val mass=alphabet.zip(Vector(71.0788,103.1388,115.0886,129.1155,147.1766,57.0519,137.1411,113.1594,128.1741,113.1594,131.1926,114.1038,97.1167,128.1307,156.1875,87.0782,101.1051,99.1326,186.2132,163.1760)).toMap
  val kd=alphabet.zip(Vector(1.8,2.5,-3.5,-3.5,2.8,-0.4,-3.2,4.5,-3.9,3.8,1.9,-3.5,-1.6,-3.5,-4.5,-0.8,-0.7,4.2,-0.9,-1.3)).toMap
  val eisenberg=alphabet.zip(Vector(0.62,0.29,-0.90,-0.74,1.19,0.48,-0.40,1.38,-1.50,1.06,0.64,-0.78,0.12,-0.85,-2.53,-0.18,-0.05,1.08,0.81,0.26)).toMap
  val antigenic=alphabet.zip(Vector(1.064,1.412,0.866,0.851,1.091,0.874,1.105,1.152,0.930,1.250,0.826,0.776,1.064,1.015,0.873,1.012,0.909,1.383,0.893,1.161)).toMap

abstract class ProteinScience(op:String) extends ExtendedOperator(op):
  override protected def format=if Set("emboss_digest","emboss_backtranseq")(operation) then "fasta" else "tsv"
  private def thresholds(p:JsonNode)=
    // Each entry must look like "K=3": one standard residue, then 1 to 7 digits whose value lies
    // between 1 and the window width. A window shorter than n can never hold n copies of a
    // residue.
    val all=param(p,"minimum_counts").elements.asScala.map{v=>val a=v.asText.split("=",-1);require(a.length==2&&a(0).length==1&&ProteinProperties.alphabet.contains(a(0).head)&&a(1).matches("[0-9]{1,7}"),"count must be standard residue=integer");val n=a(1).toInt;require(n>=1&&n<=param(p,"window").asInt,"invalid residue count threshold");a(0).head->n}.toVector
    require(all.nonEmpty&&all.map(_._1).distinct.size==all.size,"unique thresholds required");all.toMap
  override protected def validate(p:JsonNode)={super.validate(p);if operation=="emboss_oddcomp" then thresholds(p)}
  protected def run(input:InputStream,emit:String=>Unit,p:JsonNode)=
    // fmt rejects NaN and infinity and prints six decimals in a fixed locale. Because -0.0 == 0 is
    // true, a negative zero is printed as 0.000000.
    def row(s:String)=emit(s+"\n");def fmt(v:Double)={require(v.isFinite,"nonfinite property");String.format(Locale.ROOT,"%.6f",if v==0 then 0.0 else v)}
    Map("emboss_pepstats"->"sequence\tlength\tmolecular_weight\tmean_hydropathy\tcharge_ph7\tisoelectric_point\textinction_reduced","emboss_iep"->"sequence\tisoelectric_point","emboss_charge"->"sequence\tph\tcharge","emboss_hmoment"->"sequence\tstart\tend\tmoment","emboss_pepwindow"->"sequence\tstart\tend\tmean_hydropathy","emboss_pepinfo"->"sequence\tposition\tresidue\tresidue_mass\tkyte_doolittle\teisenberg","emboss_antigenic"->"sequence\tcenter\tpropensity","emboss_oddcomp"->"sequence\tstart\tend\twindow").get(operation).foreach(row)
    var title:Option[String]=None;val seq=new java.lang.StringBuilder;var records=0
    def accept(h:String,raw:String):Unit=
      // The id is the header up to its first whitespace. Records are counted across the whole
      // input, so the 100000 limit applies to the stream as a whole.
      active();records+=1;require(records<=100000&&raw.nonEmpty,"nonempty protein and record limit required");val s=raw.toUpperCase(Locale.ROOT);require(s.forall(ProteinProperties.alphabet.contains(_)),"standard 20-residue protein required");val id=h.takeWhile(!_.isWhitespace);val counts=s.groupMapReduce(identity)(_=>1)(_+_)
      operation match
        // Weight is the sum of residue masses plus one water (18.01528). The extinction value
        // counts W at 5500 and Y at 1490, so "WY" gives 6990.
        case "emboss_pepstats"=>val mw=s.iterator.map(ProteinProperties.mass).sum+18.01528;val h=s.iterator.map(ProteinProperties.kd).sum/s.length;val ext=counts.getOrElse('W',0)*5500L+counts.getOrElse('Y',0)*1490L;row(s"$id\t${s.length}\t${fmt(mw)}\t${fmt(h)}\t${fmt(ProteinProperties.charge(counts,7.0))}\t${fmt(ProteinProperties.pi(counts))}\t$ext")
        case "emboss_iep"=>row(s"$id\t${fmt(ProteinProperties.pi(counts))}")
        case "emboss_charge"=>val ph=param(p,"ph_x100").asInt/100.0;row(s"$id\t${fmt(ph)}\t${fmt(ProteinProperties.charge(counts,ph))}")
        // cut emits only when end > start, so the final cut(s.length) adds nothing after a
        // trailing cleavage. For "AKPRG", K is followed by P and is skipped, R cuts at 4, and the
        // output is AKPR (1–4) and then G (5–5).
        case "emboss_digest"=>var start=0;var n=0;def cut(end:Int)=if end>start then{n+=1;require(n<=100000,"peptide output budget exceeded");row(s">${id}_peptide_$n start=${start+1} end=$end");row(s.substring(start,end));start=end}
          for i<-0 until s.length do {if (i&0xfff)==0 then active();if "KR".contains(s(i))&&(i+1==s.length||s(i+1)!='P') then cut(i+1)};cut(s.length)
        // For each symbol other than '*', the smallest first element in Genetics.codons is chosen,
        // so the output is deterministic. The full header, not just the id, is written again.
        case "emboss_backtranseq"=>require(s.length*3L<=8*1048576L,"DNA output exceeds record budget");val codons=Genetics.codons.toVector.filter(_._2!='*').groupBy(_._2).map{case(a,v)=>a->v.map(_._1).min};val dna=new java.lang.StringBuilder;s.zipWithIndex.foreach{case(a,i)=>if (i&0xfff)==0 then active();dna.append(codons(a))};row(">"+h);row(dna.toString)
        case "emboss_pepinfo"=>require(s.length<=100000,"residue output exceeds limit");for ((a,i)<-s.zipWithIndex) do {active();row(s"$id\t${i+1}\t$a\t${fmt(ProteinProperties.mass(a))}\t${fmt(ProteinProperties.kd(a))}\t${fmt(ProteinProperties.eisenberg(a))}")}
        case "emboss_pepwindow"|"emboss_antigenic"|"emboss_oddcomp"|"emboss_hmoment"=>
          // A sequence shorter than the window gives zero windows and no rows. The antigenic
          // window is fixed at 7.
          val width=if operation=="emboss_antigenic" then 7 else param(p,"window").asInt;val windows=math.max(0,s.length-width+1);require(windows<=100000,"window output budget exceeded")
          // Each moment loops over the whole window, so the cost is windows × width; only this
          // operation has that cap.
          if operation=="emboss_hmoment" then require(windows.toLong*width<=64000000L,"moment calculation budget exceeded")
          val need=if operation=="emboss_oddcomp" then thresholds(p) else Map.empty[Char,Int];val counts=scala.collection.mutable.Map[Char,Int]();var sum=0.0
          // Fills the counts and running sum for the first window; later windows update them
          // incrementally.
          if windows>0 then for a<-s.take(width) do
            counts(a)=counts.getOrElse(a,0)+1
            if operation=="emboss_pepwindow" then sum+=ProteinProperties.kd(a) else if operation=="emboss_antigenic" then sum+=ProteinProperties.antigenic(a)
          for i<-0 until windows do
            active()
            // slide the window: drop the residue leaving, add the one entering
            if i>0 then
              val out=s(i-1);val in=s(i+width-1);counts(out)-=1;counts(in)=counts.getOrElse(in,0)+1
              if operation=="emboss_pepwindow" then sum+=ProteinProperties.kd(in)-ProteinProperties.kd(out)
              else if operation=="emboss_antigenic" then sum+=ProteinProperties.antigenic(in)-ProteinProperties.antigenic(out)
            operation match
              case "emboss_pepwindow"=>row(s"$id\t${i+1}\t${i+width}\t${fmt(sum/width)}")
              // The 1-based start is i+1 and the centre is three residues further on, which gives
              // i+4.
              case "emboss_antigenic"=>row(s"$id\t${i+4}\t${fmt(sum/7)}")
              case "emboss_oddcomp"=>if need.forall{case(a,n)=>counts.getOrElse(a,0)>=n} then row(s"$id\t${i+1}\t${i+width}\t${s.substring(i,i+width)}")
              // The angle is given in degrees. Each Eisenberg value is rotated by k × angle and
              // summed as a vector, and the length of that vector is divided by the width.
              case _=>val ang=param(p,"angle").asInt*math.Pi/180;var x=0.0;var y=0.0;for k<-0 until width do{x+=ProteinProperties.eisenberg(s(i+k))*math.cos(k*ang);y+=ProteinProperties.eisenberg(s(i+k))*math.sin(k*ang)};row(s"$id\t${i+1}\t${i+width}\t${fmt(math.hypot(x,y)/width)}")
        case _=>throw IllegalArgumentException("unknown protein operation")
    // Sends the buffered record, if there is one. A header with no residues fails the nonempty
    // check in accept.
    def flush()=title.foreach(h=>accept(h,seq.toString))
    // Each header first flushes the previous record. Sequence lines before any header are
    // rejected. Each record's residues are capped at 8 MiB of characters, and the last record is
    // flushed after input ends.
    lines(input)(s=>{active();if s.startsWith(">") then{flush();require(s.drop(1).trim.nonEmpty&& !s.contains('\t'),"valid protein header required");title=Some(s.drop(1));seq.setLength(0)} else if s.nonEmpty then {require(title.nonEmpty&&s.forall(c=>ProteinProperties.alphabet.contains(c.toUpper)),"protein sequence required");require(seq.length.toLong+s.length<=8*1048576L,"sequence record exceeds 8 MiB characters");seq.append(s)}});flush()
