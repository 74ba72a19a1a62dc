/*
 * Singleton EmbossFreak, a SequenceEdits built from emboss_freak, registered in Catalog.
 */
package xstream.galaxy

object EmbossFreak extends SequenceEdits("emboss_freak")
