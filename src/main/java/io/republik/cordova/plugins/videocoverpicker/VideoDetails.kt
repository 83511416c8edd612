/*
 * Carries a video's thumbnail offset, duration and ratio as a Parcelable; CREATOR rebuilds it
 * through the Parcel constructor, which reads fields back in write order.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.os.Parcel
import android.os.Parcelable

data class VideoDetails(
    val thumbnailOffset: Int,
    val duration: Int,
    val ratio: Float,
) : Parcelable {
    // Reads the fields in the same order writeToParcel writes them
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
    )

    /**
     * Writes two ints then a float; the Parcel constructor must read in this exact order, or
     * values land in the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(thumbnailOffset)
        parcel.writeInt(duration)
        parcel.writeFloat(ratio)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<VideoDetails> {
        override fun createFromParcel(parcel: Parcel): VideoDetails = VideoDetails(parcel)

        override fun newArray(size: Int): Array<VideoDetails?> = arrayOfNulls(size)
    }
}
