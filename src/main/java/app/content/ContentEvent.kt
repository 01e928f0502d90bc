/*
 * An event that asks for a movie or a series to be played by its id.
 */
package app.content

sealed class ContentEvent {
    data class PlayRequest(val type: ContentType, val id: Int) : ContentEvent()

    enum class ContentType { MOVIE, SERIES }
}
