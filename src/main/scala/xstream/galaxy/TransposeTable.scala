/*
 * Declares the transpose_table operator by giving its name to TableScience.
 */
package xstream.galaxy

object TransposeTable extends TableScience("transpose_table")
