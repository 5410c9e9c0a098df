/*
 * Short names for visibility, binding and dp conversion, each forwarding to mr or DeviceUtils.
 */
package utils

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import device.DeviceUtils
import mr.bindVisibility as bindVisibilityOf
import mr.setVisible as showWhen

fun View.hide() = showWhen(false)

fun View.show() = showWhen(true)

fun View.bindVisibility(visibility: LiveData<Int>) = bindVisibilityOf(visibility)

/**
 * dp, toPx, Int.dpToPx and Context.dpToPx all give the same result; the receiver plays no part.
 */
fun Fragment.dp(value: Int): Int = DeviceUtils.dpToPx(value)

fun Fragment.toPx(dp: Int): Int = DeviceUtils.dpToPx(dp)

val Int.dpToPx: Int
    get() = DeviceUtils.dpToPx(this)

fun Context.dpToPx(dp: Int): Int = DeviceUtils.dpToPx(dp)
