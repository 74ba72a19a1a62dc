/*
 * Singleton EmbossDiffseq, an AlignmentScience built from emboss_diffseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossDiffseq extends AlignmentScience("emboss_diffseq")
