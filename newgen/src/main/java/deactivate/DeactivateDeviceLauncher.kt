/*
 * Keeps the attached activity and fires an implicit intent limited to this app's own package.
 * attach must run before launch; otherwise launch returns without doing anything.
 */
package deactivate

import android.app.Activity
import android.content.Intent

/** Opens the device-deactivation screen (the app's screen for this action) from the activity it is attached to. */
class DeactivateDeviceLauncher {
    private var activity: Activity? = null

    fun attach(activity: Activity) {
        this.activity = activity
    }

    fun launch() {
        val activity = activity ?: return
        activity.startActivity(Intent(ACTION).setPackage(activity.packageName))
    }

    companion object {
        const val ACTION = "es.velvitro.odiloapp.action.DEACTIVATE_DEVICE"
    }
}
