/*
 * Singleton EmbossCodcmp, a CodonComparison built from emboss_codcmp, registered in Catalog.
 */
package xstream.galaxy

object EmbossCodcmp extends CodonComparison("emboss_codcmp")
