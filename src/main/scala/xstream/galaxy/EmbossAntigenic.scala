/*
 * Singleton EmbossAntigenic, a ProteinScience built from emboss_antigenic, registered in Catalog.
 */
package xstream.galaxy

object EmbossAntigenic extends ProteinScience("emboss_antigenic")
