/*
 * Singleton BedWindow, an IntervalPairs built from bed_window, registered in Catalog.
 */
package xstream.galaxy

object BedWindow extends IntervalPairs("bed_window")
