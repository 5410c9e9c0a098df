/*
 * Parcelable pair of an author's name and role, written and read back as two strings in the same
 * order.
 */
package velvitro.reader_kotlin.ui.lists.models

import android.os.Parcel
import android.os.Parcelable

data class OtherAuthorsUI (
    val name: String,
    val role: String
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(role)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OtherAuthorsUI> {
        override fun createFromParcel(parcel: Parcel): OtherAuthorsUI {
            // The !! expects both strings to have been written non-null, which holds because name
            // and role are non-null.
            return OtherAuthorsUI(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<OtherAuthorsUI?> {
            return arrayOfNulls(size)
        }
    }
}
