/*
 * Singleton EmbossCpgreport, a NucleotideScience built from emboss_cpgreport, registered in
 * Catalog.
 */
package xstream.galaxy

object EmbossCpgreport extends NucleotideScience("emboss_cpgreport")
