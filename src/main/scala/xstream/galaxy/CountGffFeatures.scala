/*
 * A singleton PublicationFormats built from the string "count_gff_features"; it adds no members of
 * its own.
 */
package xstream.galaxy

object CountGffFeatures extends PublicationFormats("count_gff_features")
