/*
 * Singleton EmbossIep, a ProteinScience built from emboss_iep, registered in Catalog.
 */
package xstream.galaxy

object EmbossIep extends ProteinScience("emboss_iep")
