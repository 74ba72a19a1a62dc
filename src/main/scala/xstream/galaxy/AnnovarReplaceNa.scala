/*
 * Singleton AnnovarReplaceNa, a TableScience built from annovar_replace_na, registered in Catalog.
 */
package xstream.galaxy

object AnnovarReplaceNa extends TableScience("annovar_replace_na")
