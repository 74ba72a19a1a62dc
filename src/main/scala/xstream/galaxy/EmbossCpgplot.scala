/*
 * Singleton EmbossCpgplot, a NucleotideScience built from emboss_cpgplot, registered in Catalog.
 */
package xstream.galaxy

object EmbossCpgplot extends NucleotideScience("emboss_cpgplot")
