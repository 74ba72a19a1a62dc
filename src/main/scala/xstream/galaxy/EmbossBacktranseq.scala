/*
 * Singleton EmbossBacktranseq, a ProteinScience built from emboss_backtranseq, registered in
 * Catalog.
 */
package xstream.galaxy

object EmbossBacktranseq extends ProteinScience("emboss_backtranseq")
