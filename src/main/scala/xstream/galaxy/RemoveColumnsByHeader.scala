/*
 * Singleton RemoveColumnsByHeader, an ExtendedText built from remove_columns_by_header, registered
 * in Catalog.
 */
package xstream.galaxy

object RemoveColumnsByHeader extends ExtendedText("remove_columns_by_header")
