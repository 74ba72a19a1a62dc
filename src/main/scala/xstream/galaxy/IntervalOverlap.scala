/*
 * Singleton IntervalOverlap, an IntervalOperators built from interval_overlap, registered in
 * Catalog.
 */
package xstream.galaxy

object IntervalOverlap extends IntervalOperators("interval_overlap")
