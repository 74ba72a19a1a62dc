/*
 * Singleton EmbossSyco, a NucleotideScience built from emboss_syco, registered in Catalog.
 */
package xstream.galaxy

object EmbossSyco extends NucleotideScience("emboss_syco")
