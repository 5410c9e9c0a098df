/*
 * Flattens every field into a parcel in declaration order, and CREATOR rebuilds the list in the
 * same order.
 */
package velvitro.reader_kotlin.ui.lists.models

import android.os.Parcel
import android.os.Parcelable

/** A patron's list as its screens show it and hand it to each other (the edit screen and back). */
data class UserListsUi(
    val id: Int,
    val name: String,
    val description: String,
    val isPrivate: Boolean,
    val selectedCoverIndex: Int,
    val owner: String,
    val followers: Int,
    val elements: Int,
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Any change to this order must be made in createFromParcel too, or fields will read back
        // into the wrong properties.
        out.writeInt(id)
        out.writeString(name)
        out.writeString(description)
        // The boolean is written as an int: 1 for private, 0 for public.
        out.writeInt(if (isPrivate) 1 else 0)
        out.writeInt(selectedCoverIndex)
        out.writeString(owner)
        out.writeInt(followers)
        out.writeInt(elements)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UserListsUi> {
        /**
         * Reads fields in the same order as writeToParcel; only 1 reads back as private.
         */
        override fun createFromParcel(parcel: Parcel): UserListsUi = UserListsUi(
            id = parcel.readInt(),
            name = parcel.readString()!!,
            description = parcel.readString()!!,
            isPrivate = parcel.readInt() == 1,
            selectedCoverIndex = parcel.readInt(),
            owner = parcel.readString()!!,
            followers = parcel.readInt(),
            elements = parcel.readInt()
        )

        /**
         * Parcelable needs this for arrays; it creates empty slots.
         */
        override fun newArray(size: Int): Array<UserListsUi?> = arrayOfNulls(size)
    }
}
