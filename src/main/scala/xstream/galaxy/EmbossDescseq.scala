/*
 * Singleton EmbossDescseq, a SequenceEdits built from emboss_descseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossDescseq extends SequenceEdits("emboss_descseq")
