/*
 * Singleton EmbossFuzzpro, a SequenceEdits built from emboss_fuzzpro, registered in Catalog.
 */
package xstream.galaxy

object EmbossFuzzpro extends SequenceEdits("emboss_fuzzpro")
