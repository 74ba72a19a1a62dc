/*
 * Tabulates fixed input and expected-output pairs for the sequence, FASTQ and EMBOSS-style
 * operations, one Case per operation name. Each Case carries the operation name, a JSON options
 * string ("{}" where no option is set), a sequence of inputs built with src and ref, and the exact
 * text expected back, including every trailing newline. Two-input cases always list the ref input
 * before the src input. The shared constant three and the generated codon list let several
 * expected outputs be written without repeating long literals.
 */
package xstream

import Case.{ref, src}

/**
 * Holds no state beyond two private helpers and the public table, so the order in which all is
 * read does not matter.
 */
object SequenceCases {
  /**
   * Three FASTA records: a with description "first", b whose bases start with lowercase n and end
   * with uppercase N, and c with description "x". Four cases reuse it. nthseq with number 3 picks
   * c, so record numbering starts at 1. skipseq with skip 1 drops only a. notseq excluding "b"
   * keeps a and c. textsearch for "FIRST" matches the lowercase description of a. Editing this
   * string changes the expected text of all four cases together.
   */
  private val three = ">a first\nACGT\n>b\nnnACGNN\n>c x\nAAAA\n"
  /**
   * Builds all 64 three-letter codons from the letters A, C, G and T, with the first letter
   * varying slowest: AAA, AAC, … TTT. The codon_count expectation maps over this list, so its 64
   * output lines keep this order. Record a ("ATGTAA") holds ATG and TAA and record b ("ATG") holds
   * ATG again, which gives ATG 2, TAA 1 and every other codon 0.
   */
  private val codons = for (a <- "ACGT"; b <- "ACGT"; c <- "ACGT") yield s"$a$b$c"

  /**
   * Every entry fixes output byte for byte, so each expected string reads as a worked example. In
   * fasta_stats, scaffolds of length 6 and 4 total 10, so NG50 at genome_size 10 is 6. Splitting
   * at N yields three 2-base contigs, and only the inner NN of a counts as a gap. GC is 3 of 10
   * bp, giving 30.00. extractseq regions 3-4 then 1-1 on ACGTT give GTA: one-based, inclusive and
   * taken in the listed order. seqtk_subseq "s:1:3" gives header s:2-3 and bases CG.
   */
  val all: Vector[Case] = Vector(
    Case("colorspace_to_fasta", "{}", Seq(src(">r1\nT0123\n")), ">r1\nTTGAT\n"),
    Case("reverse_complement", """{"alphabet":"rna"}""", Seq(src(">s x\nACGu\n")), ">s x\naCGU\n"),
    Case("translate", """{"to_stop":true}""", Seq(src(">p\nATGNNNTAAGGG\n")), ">p\nMX\n"),
    Case("codon_count", "{}", Seq(src(">a\nATGTAA\n>b\nATG\n")),
      codons.map(c => s"$c\t${if (c == "ATG") 2 else if (c == "TAA") 1 else 0}\n").mkString),
    Case("base_distribution", "{}", Seq(src(">g1 desc\nACGTN\n")), "Gene\tA\tC\tG\tT\tLength\tCG%\ng1\t1\t1\t1\t1\t5\t0.400000\n"),
    Case("find_subsequences", """{"pattern":"GR"}""", Seq(src(">s\nGAACUC\n")), "s\t0\t2\ts\t\t+\ns\t4\t6\ts\t\t-\n"),
    Case("fasta_stats", """{"genome_size":10}""", Seq(src(">a\nACNNGT\n>b\nNNAC\n")),
      """Scaffold L50	1
        |Scaffold N50	6
        |Scaffold L90	2
        |Scaffold N90	4
        |Scaffold NG50	6
        |Scaffold len_max	6
        |Scaffold len_min	4
        |Scaffold len_mean	5
        |Scaffold len_median	5
        |Scaffold len_std	1
        |Scaffold num_A	2
        |Scaffold num_T	1
        |Scaffold num_C	2
        |Scaffold num_G	1
        |Scaffold num_N	4
        |Scaffold num_bp	10
        |Scaffold num_bp_not_N	6
        |Scaffold num_seq	2
        |Scaffold GC content overall	30.00
        |Contig L50	2
        |Contig N50	2
        |Contig L90	3
        |Contig N90	2
        |Contig NG50	2
        |Contig len_max	2
        |Contig len_min	2
        |Contig len_mean	2
        |Contig len_median	2
        |Contig len_std	0
        |Contig num_bp	6
        |Contig num_seq	3
        |Number of gaps	1
        |""".stripMargin),
    Case("fastq_to_tabular", """{"description_columns":2}""", Seq(src("@r1 desc here\nACG\n+\nIII\n")), "r1\tdesc here\tACG\tIII\n"),
    Case("tabular_to_fastq", "{}", Seq(src("r1\tACGT\tIIII\n")), "@r1\nACGT\n+\nIIII\n"),
    Case("fastq_mask_quality", """{"comparison":"lt","mask":"lowercase"}""", Seq(src("@r\nACGT\n+\n!5I+\n")), "@r\naCGt\n+\n!5I+\n"),
    Case("fastq_filter_quality", """{"minimum_length":3,"deviants":1}""", Seq(src("@a\nACGT\n+\nII!I\n@b\nAC\n+\nII\n@c\nACG\n+\n!!I\n")), "@a\nACGT\n+\nII!I\n"),
    Case("fastq_join_mates", "{}", Seq(src("@x/2\nGG\n+\nJJ\n@x/1\nAC\n+\nII\n")), "@x/1\nACGG\n+\nIIJJ\n"),
    Case("fastq_deinterlace", """{"selection":"paired2"}""", Seq(src("@a/1\nAC\n+\nII\n@a/2\nGG\n+\nJJ\n@b/1\nTT\n+\nII\n")), "@a/2\nGG\n+\nJJ\n"),
    Case("fastq_groom", """{"input_encoding":"solexa"}""", Seq(src("@r\nAC\n+\n;h\n")), "@r\nAC\n+\n\"I\n"),
    Case("fastq_quality_stats", "{}", Seq(src("@a\nAC\n+\n+5\n@b\nA\n+\n5\n")),
      "position\tcount\tmin\tmax\tmean\tQ1\tmedian\tQ3\tA\tC\tG\tT\tN\tother\n" +
        "1\t2\t10\t20\t15.000000\t12.500000\t15.000000\t17.500000\t2\t0\t0\t0\t0\t0\n" +
        "2\t1\t20\t20\t20.000000\t20.000000\t20.000000\t20.000000\t0\t1\t0\t0\t0\t0\n"),
    Case("fastq_to_fasta", "{}", Seq(src("@r1 x\nACGT\n+r1 x\n;;hh\n")), ">r1 x\nACGT\n"),
    Case("fastq_to_qual", """{"encoding":"sanger33"}""", Seq(src("@r\nAC\n+\n!I\n")), ">r\n0 40\n"),
    Case("seqtk_comp", "{}", Seq(src(">s d\nACGRYNCG\n")),
      "#chr\tlength\t#A\t#C\t#G\t#T\t#2\t#3\t#4\t#CpG\t#tv\t#ts\t#CpG-ts\ns\t8\t1\t2\t2\t0\t2\t0\t1\t4\t0\t2\t0\n"),
    Case("seqtk_listhet", "{}", Seq(src(">s\nAcRyN\n")), "#chr\tposition\tbase\ns\t3\tR\ns\t4\ty\n"),
    Case("seqtk_cutN", """{"minimum_tract":2,"penalty":1}""", Seq(src(">s x\nACNNNGTNA\n")), ">s:1-2\nAC\n>s:6-9\nGTNA\n"),
    Case("seqtk_randbase", """{"seed":1}""", Seq(src(">s\nARaN\n")), ">s\nAGaN\n"),
    Case("seqtk_sample", """{"count":2,"seed":1}""", Seq(src(">r1\nA\n>r2\nC\n>r3\nG\n>r4\nT\n")), ">r1\nA\n>r4\nT\n"),
    Case("seqtk_subseq", """{"regions":["s:1:3","t:0:2"]}""", Seq(src(">s d\nACGT\n>t\nGG\n")), ">s:2-3\nCG\n>t:1-2\nGG\n"),
    Case("seqtk_seq", """{"line_width":2,"minimum_length":3}""", Seq(src(">a desc\nacgtA\n>b\nAC\n")), ">a\nAC\nGT\nA\n"),
    Case("seqtk_hety", """{"window":4,"starts":2}""", Seq(src(">s\nARGYACGTNN\n")), "s\t0\t4\t2.00\t4\t2\ns\t4\t6\t1.00\t4\t1\ns\t6\t8\t0.00\t4\t0\n"),
    Case("seqtk_telo", "{}", Seq(src(">s\nCCCCCATATATATGGGGG\n")), "s\t0\t5\t18\ns\t13\t18\t18\n"),
    Case("seqtk_trimfq", "{}", Seq(src("@r\nACGTA\n+\n!!III\n")), "@r\nGTA\n+\nIII\n"),
    Case("seqtk_dropse", "{}", Seq(src("@a/1\nA\n+\nI\n@b/1\nC\n+\nI\n@b/2\nG\n+\nI\n")), "@b/1\nC\n+\nI\n@b/2\nG\n+\nI\n"),
    Case("seqtk_fqchk", "{}", Seq(src("@a\nAC\n+\nI5\n@b\nG\n+\n+\n")),
      "POS\t#bases\t%A\t%C\t%G\t%T\t%N\tavgQ\terrQ\t%low\t%high\n" +
        "ALL\t3\t33.3\t33.3\t33.3\t0.0\t0.0\t23.3\t14.4\t33.3\t66.7\n" +
        "1\t2\t50.0\t0.0\t50.0\t0.0\t0.0\t25.0\t13.0\t50.0\t50.0\n" +
        "2\t1\t0.0\t100.0\t0.0\t0.0\t0.0\t20.0\t20.0\t0.0\t100.0\n"),
    Case("seqtk_mergefa", "{}", Seq(ref(">s\nAGcT\n"), src(">s x\nACct\n")), ">s\nASct\n"),
    Case("seqtk_mergepe", "{}", Seq(ref("@r/2\nGG\n+\nII\n"), src("@r/1\nAC\n+\nJJ\n")), "@r/1\nAC\n+\nJJ\n@r/2\nGG\n+\nII\n"),
    Case("seqtk_mutfa", "{}", Seq(ref("s\t2\t.\tT\n"), src(">s d\nAAAA\n>t\nCC\n")), ">s d\nATAA\n>t\nCC\n"),
    Case("emboss_skipseq", """{"skip":1}""", Seq(src(three)), ">b\nnnACGNN\n>c x\nAAAA\n"),
    Case("emboss_textsearch", """{"pattern":"FIRST"}""", Seq(src(three)), "a\tfirst\n"),
    Case("emboss_transeq", "{}", Seq(src(">s\nATGAAAC\n")), ">s_1\nMK\n>s_2\n*N\n>s_3\nE\n>s_-1\nVS\n>s_-2\nFH\n>s_-3\nF\n"),
    Case("emboss_trimest", """{"minimum_tail":3}""", Seq(src(">a\nACGTaaaa\n>b\nCAA\n")), ">a\nACGT\n>b\nCAA\n"),
    Case("emboss_trimseq", """{"right":false}""", Seq(src(">a\nnnACGNN\n")), ">a\nACGNN\n"),
    Case("emboss_biosed", """{"target":"cg","replacement":"tt"}""", Seq(src(">a\nACgTCG\n")), ">a\nAttTtt\n"),
    Case("emboss_cutseq", "{}", Seq(src(">a\nACGT\n")), ">a\nAT\n"),
    Case("emboss_getorf", """{"minimum_amino_acids":2}""", Seq(src(">s\nATGAAATAGCC\n")),
      ">s_orf_1 frame=1 start=1 end=6\nMK\n>s_orf_2 frame=2 start=5 end=10\nNS\n>s_orf_3 frame=3 start=3 end=11\nEIA\n"),
    Case("emboss_checktrans", "{}", Seq(src(">p\nMK*AL*\n>q\nMA\n")), "sequence\tlength\tstop_count\tlast_stop\np\t6\t2\t6\nq\t2\t0\t0\n"),
    Case("emboss_fuzzpro", """{"pattern":"AXL","mismatches":1}""", Seq(src(">p\nmaklAL\n")),
      "sequence\tstart\tend\tmismatches\tmatch\np\t2\t4\t0\takl\np\t4\t6\t1\tlAL\n"),
    Case("emboss_notseq", """{"exclude":["b"]}""", Seq(src(three)), ">a first\nACGT\n>c x\nAAAA\n"),
    Case("emboss_nthseq", """{"number":3}""", Seq(src(three)), ">c x\nAAAA\n"),
    Case("emboss_degapseq", "{}", Seq(src(">a\nA-C.G\n")), ">a\nACG\n"),
    Case("emboss_extractseq", """{"regions":["3-4","1-1"]}""", Seq(src(">a\nACGTT\n")), ">a\nGTA\n"),
    Case("emboss_maskseq", """{"regions":["2-3","3-4"],"lowercase":true}""", Seq(src(">a\nACGTT\n")), ">a\nAcgtT\n"),
    Case("emboss_compseq", "{}", Seq(src(">a\nACGNAC\n")), "sequence\tword\tcount\tfraction\na\tAC\t2\t0.666667\na\tCG\t1\t0.333333\n"),
    Case("emboss_shuffleseq", """{"seed":3,"copies":2}""", Seq(src(">a d\nACG\n")), ">a_shuffle_1\nACG\n>a_shuffle_2\nGCA\n"),
    Case("emboss_freak", """{"window":3,"step":2}""", Seq(src(">a\nGGCAAGC\n")),
      "sequence\tstart\tend\tfraction\na\t1\t3\t1.000000\na\t3\t5\t0.333333\na\t5\t7\t0.666667\n"),
    Case("emboss_descseq", """{"description":"new","append":true}""", Seq(src(">a old desc\nAC\n")), ">a old desc new\nAC\n"),
    Case("emboss_splitter", """{"size":4}""", Seq(src(">a x\nACGTACGTAC\n")), ">a_1-4\nACGT\n>a_4-7\nTACG\n>a_7-10\nGTAC\n"),
    Case("emboss_pepstats", "{}", Seq(src(">p x\nWY\n")),
      "sequence\tlength\tmolecular_weight\tmean_hydropathy\tcharge_ph7\tisoelectric_point\textinction_reduced\np\t2\t367.404480\t-1.100000\t-0.240649\t5.549443\t6990\n"),
    Case("emboss_iep", "{}", Seq(src(">p\nKD\n")), "sequence\tisoelectric_point\np\t5.789982\n"),
    Case("emboss_charge", """{"ph_x100":725}""", Seq(src(">p\nKH\n")), "sequence\tph\tcharge\np\t7.250000\t0.790987\n"),
    Case("emboss_hmoment", """{"window":2,"angle":90}""", Seq(src(">p\nAIK\n")), "sequence\tstart\tend\tmoment\np\t1\t2\t0.756439\np\t2\t3\t1.019117\n"),
    Case("emboss_pepwindow", """{"window":2}""", Seq(src(">p\nAIK\n")), "sequence\tstart\tend\tmean_hydropathy\np\t1\t2\t3.150000\np\t2\t3\t0.300000\n"),
    Case("emboss_pepinfo", "{}", Seq(src(">p\nAW\n")),
      "sequence\tposition\tresidue\tresidue_mass\tkyte_doolittle\teisenberg\np\t1\tA\t71.078800\t1.800000\t0.620000\np\t2\tW\t186.213200\t-0.900000\t0.810000\n"),
    Case("emboss_antigenic", "{}", Seq(src(">p\nACDEFGHI\n")), "sequence\tcenter\tpropensity\np\t4\t1.037571\np\t5\t1.050143\n"),
    Case("emboss_digest", "{}", Seq(src(">p\nAKPRGK\n")), ">p_peptide_1 start=1 end=4\nAKPR\n>p_peptide_2 start=5 end=6\nGK\n"),
    Case("emboss_backtranseq", "{}", Seq(src(">p d\nMLW\n")), ">p d\nATGCTATGG\n"),
    Case("emboss_oddcomp", """{"minimum_counts":["A=2"]}""", Seq(src(">p\nAAKAKK\n")), "sequence\tstart\tend\twindow\np\t1\t3\tAAK\np\t2\t4\tAKA\n"),
    Case("emboss_needle", "{}", Seq(ref(">r\nAGT\n"), src(">s\nACGT\n")), ">s score=3.000000 start=1 end=4\nACGT\n>r score=3.000000 start=1 end=3\nA-GT\n"),
    Case("emboss_water", "{}", Seq(ref(">r\nGGACGTGG\n"), src(">s\nCCACGTCC\n")), ">s score=8.000000 start=3 end=6\nACGT\n>r score=8.000000 start=3 end=6\nACGT\n"),
    Case("emboss_diffseq", "{}", Seq(ref(">r\nAGT\n"), src(">s\nACGT\n")), "reference_offset\tquery_offset\treference\tquery\ttype\n1\t1\t-\tC\tinsertion\n"),
    Case("emboss_dottup", """{"word":2}""", Seq(ref(">r\nGACG\n"), src(">s\nACGAC\n")), "s\tr\t1\t2\tAC\ns\tr\t2\t3\tCG\ns\tr\t3\t1\tGA\ns\tr\t4\t2\tAC\n"),
    Case("emboss_dotmatcher", """{"window":2,"threshold":4}""", Seq(ref(">r\nACG\n"), src(">s\nACG\n")), "s\tr\t1\t1\t4\ns\tr\t2\t2\t4\n"),
    Case("emboss_wordmatch", """{"minimum_length":2}""", Seq(ref(">r\nTACGA\n"), src(">s\nACGTT\n")), "s\tr\t1\t2\t3\tACG\n"),
    Case("emboss_merger", "{}", Seq(ref(">r\nCGTTT\n"), src(">s\nAACGT\n")), ">s_merged_r\nAACGTTT\n"),
    Case("emboss_palindrome", """{"minimum_stem":2,"maximum_stem":3}""", Seq(src(">s\nGAATTC\n")), "sequence\tstart\tend\tstem\tloop\ns\t1\t6\t3\t0\ns\t2\t5\t2\t0\n"),
    Case("emboss_equicktandem", """{"maximum_period":2,"minimum_copies":2}""", Seq(src(">s\nACACACGG\n")),
      "sequence\tstart\tend\tperiod\tcopies\tunit\ns\t7\t8\t1\t2\tG\ns\t1\t6\t2\t3\tAC\n"),
    Case("emboss_fuzznuc", """{"pattern":"GAY","both_strands":true}""", Seq(src(">s\nGATCCA\n")),
      "sequence\tstart\tend\tstrand\tmismatches\tmatch\ns\t1\t3\t+\t0\tGAT\ns\t2\t4\t-\t0\tGAT\n"),
    Case("emboss_fuzztran", "{}", Seq(src(">s\nATGAAACCC\n")), "sequence\tstart\tend\tframe\tmismatches\tpeptide\ns\t1\t6\t1\t0\tMK\n"),
    Case("emboss_cpgreport", "{}", Seq(src(">s\nACGCGT\n")), "sequence\tlength\tgc_fraction\tcpg_count\tobserved_expected\ns\t6\t0.666667\t2\t3.000000\n"),
    Case("emboss_cpgplot", """{"window":4,"minimum_oe_x100":100,"minimum_length":4}""", Seq(src(">s\nAACGCGAAAA\n")), "sequence\tstart\tend\ns\t1\t8\n"),
    Case("emboss_newcpgseek", """{"cpg_score":5,"threshold":5}""", Seq(src(">s\nCGAACGCGTT\n")), "sequence\tstart\tend\tscore\ns\t1\t8\t11\n"),
    Case("emboss_syco", "{}", Seq(src(">s\nGCTGCTGCCAAATAA\n")), "sequence\tamino_acid\tcodons\tobserved\tentropy_bits\ns\tA\t2\t3\t0.918296\ns\tK\t1\t1\t0.000000\n"),
    Case("emboss_wobble", "{}", Seq(src(">s\nGCGAATCCA\n")),
      "sequence\tstart_codon\tend_codon\twobble_fraction\tnonwobble_fraction\ns\t1\t2\t0.500000\t0.500000\ns\t2\t3\t0.000000\t0.500000\n"),
    Case("emboss_cai", "{}", Seq(src(">s\nAAAAAGTAA\n")), "sequence\tcodons\tcai\ns\t2\t0.500000\n"),
    Case("emboss_codcmp", "{}", Seq(ref(">r\nAAAAAA\n"), src(">q\nAAAAAG\n")), "query\treference\tquery_codons\treference_codons\tjs_divergence_bits\nq\tr\t2\t2\t0.311278\n"),
    Case("emboss_pasteseq", "{}", Seq(ref(">ins\nGG\n"), src(">s d\nAATT\n")), ">s d\nAAGGTT\n"),
    Case("emboss_tranalign", "{}", Seq(ref(">a\nM-K\n>b\nMAK\n"), src(">a\nATGAAA\n>b\nATGGCTAAG\n")), ">a\nATG---AAA\n>b\nATGGCTAAG\n"),
    Case("emboss_octanol", "{}", Seq(src(">p\nADE\n")),
      "sequence\tstart\tend\toctanol\tinterface\tdifference\np\t1\t2\t2.075000\t0.700000\t1.375000\np\t2\t3\t3.650000\t1.625000\t2.025000\n"),
    Case("emboss_pepwheel", """{"angle":90}""", Seq(src(">p\nACDEF\n")),
      "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 400 400\"><circle cx=\"200\" cy=\"200\" r=\"150\" fill=\"none\" stroke=\"#94a3b8\"/>" + Vector(("350", "200", "204", 'A'), ("200", "350", "354", 'C'), ("50", "200", "204", 'D'), ("200", "50", "54", 'E'), ("347", "200", "204", 'F'))
        .map { case (x, y, t, c) => s"""<circle cx="$x.000000" cy="$y.000000" r="13" fill="#cffafe"/><text x="$x.000000" y="$t.000000" text-anchor="middle" font-size="12">$c</text>""" }
        .mkString + "</svg>\n"),
  )
}
