/*
 * Singleton JoinFilesOnColumnFuzzy, a TableJoins built from join_files_on_column_fuzzy, registered
 * in Catalog.
 */
package xstream.galaxy

object JoinFilesOnColumnFuzzy extends TableJoins("join_files_on_column_fuzzy")
