/*
 * Singleton EmbossEquicktandem, a NucleotideScience built from emboss_equicktandem, registered in
 * Catalog.
 */
package xstream.galaxy

object EmbossEquicktandem extends NucleotideScience("emboss_equicktandem")
