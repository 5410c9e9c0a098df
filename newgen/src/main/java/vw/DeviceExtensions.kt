/*
 * Context forms of DeviceUtils' tablet and orientation checks.
 */
package vw

import android.content.Context
import device.DeviceUtils

fun Context.isTablet(): Boolean = DeviceUtils.isTablet(this)

fun Context.isPortrait(): Boolean = DeviceUtils.isPortrait(this)
