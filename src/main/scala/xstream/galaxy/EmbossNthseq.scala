/*
 * Singleton EmbossNthseq, a SequenceEdits built from emboss_nthseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossNthseq extends SequenceEdits("emboss_nthseq")
