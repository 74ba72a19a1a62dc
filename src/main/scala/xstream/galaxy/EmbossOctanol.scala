/*
 * Singleton EmbossOctanol, a ProteinPresentation built from emboss_octanol, registered in Catalog.
 */
package xstream.galaxy

object EmbossOctanol extends ProteinPresentation("emboss_octanol")
