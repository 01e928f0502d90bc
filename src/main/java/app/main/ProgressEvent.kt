/*
 * An immutable pairing of a show flag with a message string.
 */
package app.main

data class ProgressEvent(val show: Boolean, val message: String)
