/*
 * Parcelable wish-list summary holding the id, an optional private flag encoded as a presence
 * marker plus a value, and the list of cover URLs.
 */
package velvitro.reader_kotlin.ui.lists.models

import android.os.Parcel
import android.os.Parcelable

data class RecordWishListInfoUI(
    var id: String?,
    var privateList: Boolean?,
    var coversList: List<String> = listOf()
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        // Presence marker first, then the value itself
        privateList.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                // True writes 1 then 1, false writes 1 then 0, and null writes only 0, so
                // createFromParcel reads the marker before it decides whether to read a second
                // int.
                out.writeInt(if (it) 1 else 0)
            }
        }
        out.writeStringList(coversList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecordWishListInfoUI> {
        override fun createFromParcel(parcel: Parcel): RecordWishListInfoUI {
            return RecordWishListInfoUI(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<RecordWishListInfoUI?> {
            return arrayOfNulls(size)
        }
    }
}
