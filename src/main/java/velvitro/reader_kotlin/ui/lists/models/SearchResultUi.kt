/*
 * Parcelable search result carrying a total count and three optional lists. Each list is written
 * as a presence flag, then its size, then each element, with records and filters delegating to
 * their own writeToParcel and CREATOR. createFromParcel must read in exactly the same order, or
 * every later field shifts.
 */
package velvitro.reader_kotlin.ui.lists.models

import android.os.Parcel
import android.os.Parcelable
import velvitro.reader_kotlin.ui.search.domain.SearchFilterUI

data class SearchResultUi(
    val total: Int,
    val records: List<RecordUI>?,
    val filters: List<SearchFilterUI>?,
    val recordIds: List<Int>?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(total)

        if (records == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(records.size)
            records.forEach {
                it.writeToParcel(out, flags)
            }
        }

        if (filters == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(filters.size)
            filters.forEach {
                it.writeToParcel(out, flags)
            }
        }

        // For example, recordIds = [7, 9] writes 1, 2, 7, 9, an empty list writes 1, 0, and null
        // writes just 0.
        if (recordIds == null) out.writeInt(0) else {
            out.writeInt(1)
            out.writeInt(recordIds.size)
            recordIds.forEach {
                out.writeInt(it)
            }
        }
    }

    /**
     * Android rebuilds instances through the static CREATOR field, so this class is exposed
     * through the companion below instead of being the companion itself.
     */
    class SearchResultUiCreator : Parcelable.Creator<SearchResultUi> {
        override fun createFromParcel(parcel: Parcel): SearchResultUi {
            val total = parcel.readInt()
            // A 0 flag yields null without reading a size; otherwise the list is rebuilt from the
            // next qty elements.
            val records = if (parcel.readInt() == 0) null else mutableListOf<RecordUI>().apply {
                val qty = parcel.readInt()
                for (i in 0 until qty) {
                    add(RecordUI.CREATOR.createFromParcel(parcel))
                }
            }
            val filters = if (parcel.readInt() == 0) null else mutableListOf<SearchFilterUI>().apply {
                val qty = parcel.readInt()
                for (i in 0 until qty) {
                    add(SearchFilterUI.CREATOR.createFromParcel(parcel))
                }
            }

            val recordIds = if (parcel.readInt() == 0) null else mutableListOf<Int>().apply {
                val qty = parcel.readInt()
                for (i in 0 until qty) {
                    add(parcel.readInt())
                }
            }

            return SearchResultUi(total, records, filters, recordIds)
        }

        override fun newArray(size: Int): Array<SearchResultUi?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchResultUi> = SearchResultUiCreator()
    }

}
