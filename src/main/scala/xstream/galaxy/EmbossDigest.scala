/*
 * Singleton EmbossDigest, a ProteinScience built from emboss_digest, registered in Catalog.
 */
package xstream.galaxy

object EmbossDigest extends ProteinScience("emboss_digest")
