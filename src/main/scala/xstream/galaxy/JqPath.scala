/*
 * Singleton JqPath, a TabularUtilities built from jq_path, registered in Catalog.
 */
package xstream.galaxy

object JqPath extends TabularUtilities("jq_path")
