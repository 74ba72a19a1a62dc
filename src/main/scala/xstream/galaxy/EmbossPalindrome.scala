/*
 * Singleton EmbossPalindrome, a NucleotideScience built from emboss_palindrome, registered in
 * Catalog.
 */
package xstream.galaxy

object EmbossPalindrome extends NucleotideScience("emboss_palindrome")
