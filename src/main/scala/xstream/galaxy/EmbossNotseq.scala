/*
 * Singleton EmbossNotseq, a SequenceEdits built from emboss_notseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossNotseq extends SequenceEdits("emboss_notseq")
