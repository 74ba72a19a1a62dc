/*
 * Singleton EmbossChecktrans, a SequenceEdits built from emboss_checktrans, registered in Catalog.
 */
package xstream.galaxy

object EmbossChecktrans extends SequenceEdits("emboss_checktrans")
