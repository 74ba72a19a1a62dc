/*
 * Singleton EmbossWobble, a NucleotideScience built from emboss_wobble, registered in Catalog.
 */
package xstream.galaxy

object EmbossWobble extends NucleotideScience("emboss_wobble")
