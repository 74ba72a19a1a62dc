/*
 * Singleton EmbossBiosed, a SequenceEdits built from emboss_biosed, registered in Catalog.
 */
package xstream.galaxy

object EmbossBiosed extends SequenceEdits("emboss_biosed")
