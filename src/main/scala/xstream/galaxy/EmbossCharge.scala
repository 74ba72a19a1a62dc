/*
 * Singleton EmbossCharge, a ProteinScience built from emboss_charge, registered in Catalog.
 */
package xstream.galaxy

object EmbossCharge extends ProteinScience("emboss_charge")
