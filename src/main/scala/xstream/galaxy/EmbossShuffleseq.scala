/*
 * Singleton EmbossShuffleseq, a SequenceEdits built from emboss_shuffleseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossShuffleseq extends SequenceEdits("emboss_shuffleseq")
