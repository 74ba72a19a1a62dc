/*
 * A singleton PublicationFormats built from the string "resize_coordinate_window"; it adds no
 * members of its own.
 */
package xstream.galaxy

object ResizeCoordinateWindow extends PublicationFormats("resize_coordinate_window")
