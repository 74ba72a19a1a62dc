/*
 * Singleton EmbossFuzznuc, a NucleotideScience built from emboss_fuzznuc, registered in Catalog.
 */
package xstream.galaxy

object EmbossFuzznuc extends NucleotideScience("emboss_fuzznuc")
