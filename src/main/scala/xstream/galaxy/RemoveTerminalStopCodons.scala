/*
 * A singleton PublicationFormats built from the string "remove_terminal_stop_codons"; it adds no
 * members of its own.
 */
package xstream.galaxy

object RemoveTerminalStopCodons extends PublicationFormats("remove_terminal_stop_codons")
