/*
 * Singleton Histogram, a StatisticalScience built from histogram, registered in Catalog.
 */
package xstream.galaxy

object Histogram extends StatisticalScience("histogram")
