/*
 * Kotlin and Java entry points for the tablet check, all passing the context on to DeviceUtils.
 */
package mp

import android.content.Context
import android.view.View
import device.DeviceUtils

/** A tablet: the smallest screen side is at least 600 dp. */
fun Context.isTablet(): Boolean = DeviceUtils.isTablet(this)

/**
 * Both functions compile to a static isTablet(Context), so the Java name must differ.
 */
@JvmName("isTabletOf")
fun isTablet(context: Context): Boolean = DeviceUtils.isTablet(context)

/** On tablets the bottom sheets show as floating panels with their own edge, so the header's divider is left out. */
fun View.isDividerHidden(): Boolean = context.isTablet()
