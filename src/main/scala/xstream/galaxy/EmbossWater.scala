/*
 * Singleton EmbossWater, an AlignmentScience built from emboss_water, registered in Catalog.
 */
package xstream.galaxy

object EmbossWater extends AlignmentScience("emboss_water")
