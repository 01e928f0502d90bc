/*
 * Holds a playlist of integer ids with a mutable position. Neighbour lookups return -1 at either
 * end.
 */
package app.main

data class PlayingMedia(
        val playlist: List<Int>,
        var position: Int
) {
        constructor(media: PlayingMedia): this(media.playlist, media.position)

        /**
         * Gives -1 when the playlist is empty. Otherwise position must lie in 0 until size, or
         * indexing throws.
         */
        val currentItem: Int
                get() = if (playlist.isEmpty()) -1 else playlist[position]

        val size: Int
                get() = playlist.size

        fun getNextIndex(): Int {
                return if (position < size - 1) position + 1 else -1
        }

        fun getPreviousIndex(): Int {
                return if (position > 0) position - 1 else -1
        }
}
