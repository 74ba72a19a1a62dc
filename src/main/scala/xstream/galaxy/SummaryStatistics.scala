/*
 * Declares the summary_statistics operator by giving its name to TabularUtilities.
 */
package xstream.galaxy

object SummaryStatistics extends TabularUtilities("summary_statistics")
