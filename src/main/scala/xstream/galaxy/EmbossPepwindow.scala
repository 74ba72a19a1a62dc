/*
 * Singleton EmbossPepwindow, a ProteinScience built from emboss_pepwindow, registered in Catalog.
 */
package xstream.galaxy

object EmbossPepwindow extends ProteinScience("emboss_pepwindow")
