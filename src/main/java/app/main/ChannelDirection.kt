/*
 * Two-valued enum: NEXT has ordinal 0, PREVIOUS ordinal 1.
 */
package app.main

enum class ChannelDirection { NEXT, PREVIOUS }
