/*
 * Holds one group's display data and converts it to an Android Parcel and back. The private
 * constructor reads the fields in exactly the order writeToParcel writes them, so the two must
 * change together.
 */
package velvitro.reader_kotlin.ui.usergroups.models

import android.os.Parcel
import android.os.Parcelable

data class UserGroupUi(
    val name: String,
    val color: String,
    val membersCount: Int,
    val filters: List<String>,
    val isAutoUpdated: Boolean
): Parcelable {

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UserGroupUi> {
        override fun createFromParcel(parcel: Parcel) = UserGroupUi(parcel)

        override fun newArray(size: Int): Array<UserGroupUi?> = arrayOfNulls(size)
    }

    /**
     * Secondary constructor to support the [Parcelable] implementation
     */
    private constructor(parcel: Parcel): this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.createStringArrayList()!!,
        parcel.readInt() != 0
    )
    override fun writeToParcel(destination: Parcel, flags: Int) {
        destination.run {
            writeString(name)
            writeString(color)
            writeInt(membersCount)
            writeStringList(filters)
            // The Boolean is stored as an int, and the constructor reads any non-zero value back
            // as true.
            writeInt(if (isAutoUpdated) 1 else 0)
        }
    }
}
