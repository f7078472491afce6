package com.ralrofen.libs.gallery.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * One picked media item: its media-store [id], its [path] (a file path or URL) and its [type]
 * ([TYPE_IMAGE] or [TYPE_VIDEO]).
 */
class AssetEntity(
    var id: Long,
    var path: String,
    var type: Int = TYPE_IMAGE
) : Parcelable {

    constructor(path: String) : this(0L, path)

    /** Pixel size of the picture when known (0 = unknown); not carried across a Parcel. */
    var width: Int = 0
    var height: Int = 0

    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(path)
        parcel.writeInt(type)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetEntity) return false
        return id == other.id && path == other.path && type == other.type
    }

    override fun hashCode(): Int = (id.hashCode() * 31 + path.hashCode()) * 31 + type

    override fun toString(): String = "AssetEntity(id=$id, path='$path', type=$type)"

    companion object {
        const val TYPE_IMAGE = 1
        const val TYPE_VIDEO = 2

        @JvmField
        val CREATOR = object : Parcelable.Creator<AssetEntity> {
            override fun createFromParcel(parcel: Parcel): AssetEntity = AssetEntity(parcel)
            override fun newArray(size: Int): Array<AssetEntity?> = arrayOfNulls(size)
        }
    }
}
