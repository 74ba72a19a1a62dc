/*
 * Singleton CorrelationMatrix, a TableScience built from correlation_matrix, registered in
 * Catalog.
 */
package xstream.galaxy

object CorrelationMatrix extends TableScience("correlation_matrix")
