/*
 * Singleton EmbossTextsearch, a SequenceEdits built from emboss_textsearch, registered in Catalog.
 */
package xstream.galaxy

object EmbossTextsearch extends SequenceEdits("emboss_textsearch")
