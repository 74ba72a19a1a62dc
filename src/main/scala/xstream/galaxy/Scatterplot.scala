/*
 * Declares the scatterplot operator by giving its name to StatisticalScience.
 */
package xstream.galaxy

object Scatterplot extends StatisticalScience("scatterplot")
