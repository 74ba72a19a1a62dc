/*
 * Singleton SamCollate, an AlignmentStreams built from sam_collate, registered in Catalog.
 */
package xstream.galaxy

object SamCollate extends AlignmentStreams("sam_collate")
