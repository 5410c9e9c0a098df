/*
 * Writes its four strings in order to a parcel, and CREATOR reads them back in the same order.
 */
package velvitro.reader_kotlin.ui.lists.models

import android.os.Parcel
import android.os.Parcelable

/** One record of a search result, as SearchResultUi parcels it. */
data class RecordUI(
    val id: String,
    val title: String,
    val author: String?,
    val coverUrl: String?
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel.
        out.writeString(id)
        out.writeString(title)
        out.writeString(author)
        out.writeString(coverUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecordUI> {
        override fun createFromParcel(parcel: Parcel): RecordUI {
            // The id and title are read with a non-null assertion, so a parcel holding null for
            // either throws on reading.
            return RecordUI(parcel.readString()!!, parcel.readString()!!, parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<RecordUI?> {
            // Parcelable needs this for arrays; it creates empty slots.
            return arrayOfNulls(size)
        }
    }
}
