/*
 * Singleton EmbossCompseq, a SequenceEdits built from emboss_compseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossCompseq extends SequenceEdits("emboss_compseq")
