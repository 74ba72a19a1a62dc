/*
 * A singleton PublicationFormats built from the string "windowmasker_to_bed"; it adds no members
 * of its own.
 */
package xstream.galaxy

object WindowmaskerToBed extends PublicationFormats("windowmasker_to_bed")
