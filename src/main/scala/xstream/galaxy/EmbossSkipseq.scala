/*
 * Singleton EmbossSkipseq, a SequenceEdits built from emboss_skipseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossSkipseq extends SequenceEdits("emboss_skipseq")
