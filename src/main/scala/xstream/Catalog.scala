/*
 * Builds the single table that maps each operator name to the object that runs it. Main looks up
 * the operator named on the command line here and reports an unknown name as an error. Most
 * operators are keyed by their own operation string, while the last group is keyed by literal
 * names written out in the map. The groups are joined with ++, so when two entries share a name
 * the one added later replaces the earlier one. The literal map is added last, so it takes
 * precedence over every group before it.
 */
package xstream

import xstream.examples.items.{CsvItemsSource, FolderItemsSource, ItemByteCount, ItemInventory}
import xstream.examples.piflow.{CsvParser, CsvSave, ExecuteSql, Filter, Join, Merge}
import xstream.galaxy._
import xstream.operator.Operator

/** Every operator, by the name that starts it. */
object Catalog {
  /**
   * Each entry is keyed by its own operation string in operators. If two entries report the same
   * string, toMap keeps only the one that comes later in this vector, so a duplicate silently
   * hides an operator.
   */
  private val extended: Vector[ExtendedOperator] = Vector(
    AddInputName, AddLine, AnnovarReplaceNa, ArrangeColumns, BaseDistribution, Bed12ToBed6,
    BedAnnotate, BedClosest, BedCluster, BedComplement, BedCoverage, BedExtractFasta,
    BedFlank, BedGenomeCoverage, BedIntersect, BedJaccard, BedMap, BedMaskFasta,
    BedMerge, BedMultiIntersect, BedNucleotideContent, BedSlop, BedSort, BedSpacing,
    BedSubtract, BedUnionBedgraph, BedWindow, CategoryTotals, CircosCytobands, CircosGcSkew,
    CircosKaryotypeFasta, CircosKaryotypeLengths, CircosTextBed, CircosTextGff3, CircosTilesBed, CircosTilesGff3,
    CodonCount, ColorspaceToFasta, ConcatenateText, CorrelationMatrix, CountGffFeatures, DividePgSnp,
    DrawStackedBarplot, EmbossAntigenic, EmbossBacktranseq, EmbossBiosed, EmbossCai, EmbossCharge,
    EmbossChecktrans, EmbossCodcmp, EmbossCompseq, EmbossCpgplot, EmbossCpgreport, EmbossCutseq,
    EmbossDegapseq, EmbossDescseq, EmbossDiffseq, EmbossDigest, EmbossDotmatcher, EmbossDottup,
    EmbossEquicktandem, EmbossExtractseq, EmbossFreak, EmbossFuzznuc, EmbossFuzzpro, EmbossFuzztran,
    EmbossGetorf, EmbossHmoment, EmbossIep, EmbossMaskseq, EmbossMerger, EmbossNeedle,
    EmbossNewcpgseek, EmbossNotseq, EmbossNthseq, EmbossOctanol, EmbossOddcomp, EmbossPalindrome,
    EmbossPasteseq, EmbossPepinfo, EmbossPepstats, EmbossPepwheel, EmbossPepwindow, EmbossShuffleseq,
    EmbossSkipseq, EmbossSplitter, EmbossSyco, EmbossTextsearch, EmbossTranalign, EmbossTranseq,
    EmbossTrimest, EmbossTrimseq, EmbossWater, EmbossWobble, EmbossWordmatch, ExpandColumns,
    FastaStats, FastqDeinterlace, FastqFilterQuality, FastqGroom, FastqJoinMates, FastqMaskQuality,
    FastqQualityStats, FastqToTabular, FilterTabular, FindAndReplace, FindSubsequences, FixedWidthToTabular,
    GffToBedgraph, GrepLines, GroupTable, Histogram, IntervalOverlap, IntervalWeightedAverage,
    JoinFilesById, JoinFilesOnColumnFuzzy, JqPath, LinearRegression, LogisticRegression, MotifFlankCounts,
    NumberLines, NumericSummary, PartialRSquare, Pca, PileupInterval, RecurringLines,
    RemoveColumnsByHeader, RemoveTerminalStopCodons, ReplaceTextInColumn, ReplaceTextInLine, ResizeCoordinateWindow, ReverseColumns,
    ReverseComplement, ReverseLines, SamAlignmentStats, SamCalmd, SamCollate, SamCoverage,
    SamDepth, SamFlagstat, SamReferenceCounts, SamReheader, SamSort, SamToFastq,
    Scatterplot, SeqtkComp, SeqtkCutN, SeqtkDropse, SeqtkFqchk, SeqtkHety,
    SeqtkListhet, SeqtkMergefa, SeqtkMergepe, SeqtkMutfa, SeqtkRandbase, SeqtkSample,
    SeqtkSeq, SeqtkSubseq, SeqtkTelo, SeqtkTrimfq, SortColumnsByHeader, SortFields,
    SortLines, SplitPairedReads, StatisticalHypothesisTesting, SummaryStatistics, TableCompute, TableToGeojson,
    TabularToFastq, Translate, TransposeTable, UnfoldColumn, UniqueConsecutive, UniqueLines,
    VcfFillAlleleCounts, VcfFilterQuality, VcfFixPloidy, VcfGenotypeDosage, VcfGenotypeTable, VcfListSamples,
    VcfMissingToRef, VcfRemoveAnnotations, VcfRenameSamples, VcfSelectSamples, VcfSetMissingGenotypes, VcfToPgsnp,
    VcfVariantCounts, WindowmaskerToBed
  )

  /**
   * Built once, when Catalog is first used, and never changed afterwards. A lookup by name yields
   * the operator or nothing, and Main turns a miss into an unknown operator error.
   */
  val operators: Map[String, Operator] =
    // The first four groups differ only in how they are listed: each object still supplies its own
    // key through operation. Keys in the literal map are not checked against anything the objects
    // report, so renaming one there changes only the name the command line accepts.
    extended.map(o => o.operation -> o).toMap ++
      Vector(ChangeCase, CondenseCharacters, ConvertDelimiters, CutColumns, MergeColumns, AddColumn).map(o => o.operation -> o) ++
      Vector(Trim, MakeWindows, VcfExtract).map(o => o.operation -> o) ++
      Vector(TabularToFasta, SamFilterFlags, SamToInterval).map(o => o.operation -> o) ++
      Map(
        "fastq_to_fasta" -> FastqToFasta, "fastq_to_qual" -> FastqToQual,
        "csv_parser" -> CsvParser, "csv_save" -> CsvSave, "merge" -> Merge, "join" -> Join,
        "filter" -> Filter, "execute_sql" -> ExecuteSql,
        "folder_items_source" -> FolderItemsSource, "csv_items_source" -> CsvItemsSource,
        "item_inventory" -> ItemInventory, "item_byte_count" -> ItemByteCount
      )
}
