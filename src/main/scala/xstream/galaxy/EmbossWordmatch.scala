/*
 * Singleton EmbossWordmatch, an AlignmentScience built from emboss_wordmatch, registered in
 * Catalog.
 */
package xstream.galaxy

object EmbossWordmatch extends AlignmentScience("emboss_wordmatch")
