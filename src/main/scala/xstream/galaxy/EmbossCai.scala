/*
 * Singleton EmbossCai, a NucleotideScience built from emboss_cai, registered in Catalog.
 */
package xstream.galaxy

object EmbossCai extends NucleotideScience("emboss_cai")
