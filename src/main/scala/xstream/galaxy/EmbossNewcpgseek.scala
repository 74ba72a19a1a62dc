/*
 * Singleton EmbossNewcpgseek, a NucleotideScience built from emboss_newcpgseek, registered in
 * Catalog.
 */
package xstream.galaxy

object EmbossNewcpgseek extends NucleotideScience("emboss_newcpgseek")
