/*
 * Singleton SamCalmd, an AlignmentStreams built from sam_calmd, registered in Catalog.
 */
package xstream.galaxy

object SamCalmd extends AlignmentStreams("sam_calmd")
