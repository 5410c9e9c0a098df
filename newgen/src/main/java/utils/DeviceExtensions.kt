/*
 * Forwards device checks to DeviceUtils, passing a fragment's context.
 */
package utils

import android.content.Context
import androidx.fragment.app.Fragment
import device.DeviceUtils

fun isTablet(context: Context): Boolean = DeviceUtils.isTablet(context)

fun Fragment.isTablet(): Boolean = DeviceUtils.isTablet(context)

/**
 * Gives the same answer as isTablet.
 */
fun Fragment.isTabletLayout(): Boolean = DeviceUtils.isTablet(context)

fun Fragment.isPhone(): Boolean = DeviceUtils.isPhone(context)

fun Fragment.isWideScreen(): Boolean = DeviceUtils.isWideScreen(context)
