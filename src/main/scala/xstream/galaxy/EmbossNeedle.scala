/*
 * Singleton EmbossNeedle, an AlignmentScience built from emboss_needle, registered in Catalog.
 */
package xstream.galaxy

object EmbossNeedle extends AlignmentScience("emboss_needle")
