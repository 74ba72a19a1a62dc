/*
 * Singleton EmbossDotmatcher, an AlignmentScience built from emboss_dotmatcher, registered in
 * Catalog.
 */
package xstream.galaxy

object EmbossDotmatcher extends AlignmentScience("emboss_dotmatcher")
