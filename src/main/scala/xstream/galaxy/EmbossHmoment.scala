/*
 * Singleton EmbossHmoment, a ProteinScience built from emboss_hmoment, registered in Catalog.
 */
package xstream.galaxy

object EmbossHmoment extends ProteinScience("emboss_hmoment")
