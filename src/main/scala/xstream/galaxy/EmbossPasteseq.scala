/*
 * Singleton EmbossPasteseq, a SequenceInsertion built from emboss_pasteseq, registered in Catalog.
 */
package xstream.galaxy

object EmbossPasteseq extends SequenceInsertion("emboss_pasteseq")
