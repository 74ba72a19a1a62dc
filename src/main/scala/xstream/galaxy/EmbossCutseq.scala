/*
 * Singleton EmbossCutseq, a SequenceEdits built from emboss_cutseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossCutseq extends SequenceEdits("emboss_cutseq")
