/*
 * Holds one notification for display and flattens it into an Android Parcel so it can travel
 * inside a Bundle. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, and CREATOR lets the platform rebuild instances and arrays from that Parcel.
 */
package velvitro.reader_kotlin.ui.notification.domain

import android.os.Parcel
import android.os.Parcelable

data class UiNotification(
	val notificationId: String,
	val subject: String,
	val content: String,
	val dateCreated: Long,
	var unread: Boolean,
	var isSelected: Boolean
) : Parcelable {

	/**
	 * Reads must mirror writeToParcel field by field, because changing the order on one side only
	 * would shift every later value.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString()!!,         // notificationId
		parcel.readString()!!,         // subject
		parcel.readString()!!,         // content
		parcel.readLong(),             // dateCreated
		parcel.readInt() != 0,         // unread
		parcel.readInt() != 0          // isSelected
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(notificationId)
		parcel.writeString(subject)
		parcel.writeString(content)
		parcel.writeLong(dateCreated)
		// Booleans are stored as ints: 1 for true, 0 for false. The Parcel constructor turns any
		// nonzero int back into true.
		parcel.writeInt(if (unread) 1 else 0)
		parcel.writeInt(if (isSelected) 1 else 0)
	}

	override fun describeContents(): Int = 0

	companion object CREATOR : Parcelable.Creator<UiNotification> {
		override fun createFromParcel(parcel: Parcel): UiNotification = UiNotification(parcel)
		override fun newArray(size: Int): Array<UiNotification?> = arrayOfNulls(size)
	}
}
