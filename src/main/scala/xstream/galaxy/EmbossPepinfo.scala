/*
 * Singleton EmbossPepinfo, a ProteinScience built from emboss_pepinfo, registered in Catalog.
 */
package xstream.galaxy

object EmbossPepinfo extends ProteinScience("emboss_pepinfo")
