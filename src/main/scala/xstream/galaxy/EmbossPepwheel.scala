/*
 * Singleton EmbossPepwheel, a ProteinPresentation built from emboss_pepwheel, registered in
 * Catalog.
 */
package xstream.galaxy

object EmbossPepwheel extends ProteinPresentation("emboss_pepwheel")
