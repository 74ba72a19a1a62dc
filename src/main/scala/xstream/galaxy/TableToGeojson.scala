/*
 * Declares the table_to_geojson operator by giving its name to TabularUtilities.
 */
package xstream.galaxy

object TableToGeojson extends TabularUtilities("table_to_geojson")
