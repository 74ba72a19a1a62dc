/*
 * Singleton EmbossMerger, an AlignmentScience built from emboss_merger, registered in Catalog.
 */
package xstream.galaxy

object EmbossMerger extends AlignmentScience("emboss_merger")
