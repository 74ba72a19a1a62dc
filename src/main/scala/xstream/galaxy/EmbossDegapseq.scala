/*
 * Singleton EmbossDegapseq, a SequenceEdits built from emboss_degapseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossDegapseq extends SequenceEdits("emboss_degapseq")
