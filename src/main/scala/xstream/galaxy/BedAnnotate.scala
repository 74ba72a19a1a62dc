/*
 * Singleton BedAnnotate, an IntervalPairs built from bed_annotate, registered in Catalog.
 */
package xstream.galaxy

object BedAnnotate extends IntervalPairs("bed_annotate")
