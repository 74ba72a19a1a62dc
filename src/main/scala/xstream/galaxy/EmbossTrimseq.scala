/*
 * Singleton EmbossTrimseq, a SequenceEdits built from emboss_trimseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossTrimseq extends SequenceEdits("emboss_trimseq")
