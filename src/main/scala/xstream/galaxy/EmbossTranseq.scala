/*
 * Singleton EmbossTranseq, a SequenceEdits built from emboss_transeq, registered in Catalog.
 */
package xstream.galaxy

object EmbossTranseq extends SequenceEdits("emboss_transeq")
