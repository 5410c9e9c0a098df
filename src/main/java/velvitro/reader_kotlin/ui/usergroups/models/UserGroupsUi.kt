/*
 * Bundles the groups a user belongs to and the groups they own into one Parcelable value. Each
 * list is written as a count followed by that many UserGroupUi records. The private constructor
 * reads them back in the same order: belonged groups first, then owned groups.
 */
package velvitro.reader_kotlin.ui.usergroups.models

import android.os.Parcel
import android.os.Parcelable

data class UserGroupsUi(
    val belongedGroups: List<UserGroupUi>,
    val ownedGroups: List<UserGroupUi>
): Parcelable {

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UserGroupsUi> {
        override fun createFromParcel(parcel: Parcel) = UserGroupsUi(parcel)

        override fun newArray(size: Int): Array<UserGroupsUi?> = arrayOfNulls(size)
    }

    /**
     * Secondary constructor to support the [Parcelable] implementation
     */
    private constructor(parcel: Parcel): this(
        mutableListOf<UserGroupUi>().let { userGroups ->
            val size = parcel.readInt()
            repeat(size) {
                userGroups.add(UserGroupUi.CREATOR.createFromParcel(parcel))
            }
            userGroups
        },
        mutableListOf<UserGroupUi>().let { userGroups ->
            val size = parcel.readInt()
            repeat(size) {
                userGroups.add(UserGroupUi.CREATOR.createFromParcel(parcel))
            }
            userGroups
        },
    )
    override fun writeToParcel(destination: Parcel, flags: Int) {
        destination.run {
            // The size prefix tells the reader how many records to decode before the next count.
            // For example, two belonged groups write 2 and then two records, and only after those
            // comes the owned count.
            writeInt(belongedGroups.size)
            for (userGroup in belongedGroups) {
                userGroup.writeToParcel(destination, flags)
            }
            writeInt(ownedGroups.size)
            for (userGroup in ownedGroups) {
                userGroup.writeToParcel(destination, flags)
            }
        }
    }
}
