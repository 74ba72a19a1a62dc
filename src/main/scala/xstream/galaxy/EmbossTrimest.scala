/*
 * Singleton EmbossTrimest, a SequenceEdits built from emboss_trimest, registered in Catalog.
 */
package xstream.galaxy

object EmbossTrimest extends SequenceEdits("emboss_trimest")
