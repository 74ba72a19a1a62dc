/*
 * Singleton JoinFilesById, a TableJoins built from join_files_by_id, registered in Catalog.
 */
package xstream.galaxy

object JoinFilesById extends TableJoins("join_files_by_id")
