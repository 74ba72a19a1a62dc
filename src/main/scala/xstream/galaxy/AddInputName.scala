/*
 * Singleton AddInputName, an ExtendedText built from add_input_name, registered in Catalog.
 */
package xstream.galaxy

object AddInputName extends ExtendedText("add_input_name")
