/*
 * Singleton EmbossExtractseq, a SequenceEdits built from emboss_extractseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossExtractseq extends SequenceEdits("emboss_extractseq")
