/*
 * Fragment shortcuts to DeviceUtils; a detached fragment's null context makes DeviceUtils read the
 * system configuration.
 */
package device

import androidx.fragment.app.Fragment

fun Fragment.isTablet(): Boolean = DeviceUtils.isTablet(context)

fun Fragment.isLargeTablet(): Boolean = DeviceUtils.isLargeTablet(context)
