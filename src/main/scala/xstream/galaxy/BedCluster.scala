/*
 * A singleton IntervalOperators built from the string "bed_cluster"; it adds no members of its
 * own.
 */
package xstream.galaxy

object BedCluster extends IntervalOperators("bed_cluster")
