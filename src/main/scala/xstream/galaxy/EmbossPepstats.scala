/*
 * Singleton EmbossPepstats, a ProteinScience built from emboss_pepstats, registered in Catalog.
 */
package xstream.galaxy

object EmbossPepstats extends ProteinScience("emboss_pepstats")
