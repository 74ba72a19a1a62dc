/*
 * Singleton DividePgSnp, an ExtendedGenomic built from divide_pg_snp, registered in Catalog.
 */
package xstream.galaxy

object DividePgSnp extends ExtendedGenomic("divide_pg_snp")
