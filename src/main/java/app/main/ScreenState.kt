/*
 * Two-valued enum: PREVIEW has ordinal 0, FULLSCREEN ordinal 1.
 */
package app.main

enum class ScreenState { PREVIEW, FULLSCREEN }
