/*
 * Singleton EmbossTranalign, a CodonProjection built from emboss_tranalign, registered in Catalog.
 */
package xstream.galaxy

object EmbossTranalign extends CodonProjection("emboss_tranalign")
