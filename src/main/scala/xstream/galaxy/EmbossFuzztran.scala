/*
 * Singleton EmbossFuzztran, a NucleotideScience built from emboss_fuzztran, registered in Catalog.
 */
package xstream.galaxy

object EmbossFuzztran extends NucleotideScience("emboss_fuzztran")
