/*
 * Singleton PartialRSquare, a StatisticalScience built from partial_r_square, registered in
 * Catalog.
 */
package xstream.galaxy

object PartialRSquare extends StatisticalScience("partial_r_square")
