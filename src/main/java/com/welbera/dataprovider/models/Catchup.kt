package com.welbera.dataprovider.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A past programme of a channel that can be played again. start is in milliseconds, duration in
 * minutes.
 */
class Catchup(val streamId: Int, val start: Long, val duration: Int, private val title: String) : Parcelable {

    fun title() = title

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(streamId)
        dest.writeLong(start)
        dest.writeInt(duration)
        dest.writeString(title)
    }

    companion object CREATOR : Parcelable.Creator<Catchup> {
        override fun createFromParcel(source: Parcel) =
            Catchup(source.readInt(), source.readLong(), source.readInt(), source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<Catchup>(size)
    }
}
