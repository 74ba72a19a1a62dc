/*
 * Singleton IntervalWeightedAverage, an IntervalPairs built from interval_weighted_average,
 * registered in Catalog.
 */
package xstream.galaxy

object IntervalWeightedAverage extends IntervalPairs("interval_weighted_average")
