/*
 * Singleton EmbossMaskseq, a SequenceEdits built from emboss_maskseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossMaskseq extends SequenceEdits("emboss_maskseq")
