/*
 * Singleton Bed12ToBed6, a BedBlocks built from bed12_to_bed6, registered in Catalog.
 */
package xstream.galaxy

object Bed12ToBed6 extends BedBlocks("bed12_to_bed6")
