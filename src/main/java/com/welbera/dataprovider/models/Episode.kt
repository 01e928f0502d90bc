/*
 * An episode that can pass between screens as a Parcelable; SeriesViewModel reads it from an array
 * argument. streamUrl builds its address from the server URL, the user's credentials, the id and
 * the container extension.
 */
package com.welbera.dataprovider.models

import android.os.Parcel
import android.os.Parcelable

/** duration is in seconds. */
data class EpisodeInfo(val duration: Long)

/** position is where the user stopped watching, in milliseconds. */
data class Episode(
    val id: Int,
    val title: String,
    val container: String,
    val info: EpisodeInfo?,
    val position: Long
) : Parcelable {

    fun streamUrl(user: User, server: Server) =
        "${server.url}/series/${user.username}/${user.password}/$id.$container"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(title)
        dest.writeString(container)
        // A null info is written as -1, and createFromParcel turns any negative duration back into
        // null, so an EpisodeInfo of -5 also comes back null. Reads must keep this write order.
        dest.writeLong(info?.duration ?: -1)
        dest.writeLong(position)
    }

    companion object CREATOR : Parcelable.Creator<Episode> {
        override fun createFromParcel(source: Parcel) = Episode(
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readLong().takeIf { it >= 0 }?.let(::EpisodeInfo),
            source.readLong()
        )

        override fun newArray(size: Int) = arrayOfNulls<Episode>(size)
    }
}
