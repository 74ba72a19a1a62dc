/*
 * Singleton EmbossOddcomp, a ProteinScience built from emboss_oddcomp, registered in Catalog.
 */
package xstream.galaxy

object EmbossOddcomp extends ProteinScience("emboss_oddcomp")
