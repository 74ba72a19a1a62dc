/*
 * Singleton EmbossSplitter, a SequenceEdits built from emboss_splitter, registered in Catalog.
 */
package xstream.galaxy

object EmbossSplitter extends SequenceEdits("emboss_splitter")
