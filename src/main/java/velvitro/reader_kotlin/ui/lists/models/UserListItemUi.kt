/*
 * Parcelable entry of a user list that writes its fields in declaration order and reads them back
 * in the same order in createFromParcel. The optional creationDate uses a presence marker, and
 * resourceTypes relies on the Parcel's own null handling for string lists.
 */
package velvitro.reader_kotlin.ui.lists.models

import android.os.Parcel
import android.os.Parcelable

data class UserListItemUi (
    val id: Int,
    val listId: Int,
    val recordId: String,
    val title: String = "",
    val coverUrl: String? = null,
    val creationDate: Long? = null,
    val resourceTypes: List<String>? = null,
    val specialFormat: String = "",
    val iconId: String = ""
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeInt(listId)
        out.writeString(recordId)
        out.writeString(title)
        out.writeString(coverUrl)
        // Null writes only 0, while a value such as 42 writes 1 and then 42 as a long, which
        // matches the marker check on read.
        creationDate.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeLong(it)
            }
        }
        // A null list is written with the Parcel's null marker, so createStringArrayList returns
        // null again.
        out.writeStringList(resourceTypes)
        out.writeString(specialFormat)
        out.writeString(iconId)
    }

    companion object CREATOR : Parcelable.Creator<UserListItemUi> {
        override fun createFromParcel(parcel: Parcel): UserListItemUi {
            return UserListItemUi(
                id = parcel.readInt(),
                listId = parcel.readInt(),
                recordId = parcel.readString()!!,
                title = parcel.readString()!!,
                coverUrl = parcel.readString(),
                creationDate = if (parcel.readInt() == 0) null else parcel.readLong(),
                resourceTypes = parcel.createStringArrayList(),
                specialFormat = parcel.readString()!!,
                iconId = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<UserListItemUi?> {
            return arrayOfNulls(size)
        }
    }
}
