/*
 * Singleton EmbossGetorf, a SequenceEdits built from emboss_getorf, registered in Catalog.
 */
package xstream.galaxy

object EmbossGetorf extends SequenceEdits("emboss_getorf")
