/*
 * Declares the table_compute operator by giving its name to TabularUtilities.
 */
package xstream.galaxy

object TableCompute extends TabularUtilities("table_compute")
