/*
 * Singleton EmbossDottup, an AlignmentScience built from emboss_dottup, registered in Catalog.
 */
package xstream.galaxy

object EmbossDottup extends AlignmentScience("emboss_dottup")
