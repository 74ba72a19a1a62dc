/*
 * Declares the unfold_column operator by giving its name to ExtendedText.
 */
package xstream.galaxy

object UnfoldColumn extends ExtendedText("unfold_column")
