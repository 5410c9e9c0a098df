/*
 * An explicit intent for the recovery action, limited to the app's own package so only its
 * activities receive it; launch starts it.
 */
package forgotpassword

import android.content.Context
import android.content.Intent

/** Opens the password-recovery screen (the app's screen for this action). */
class ForgotPasswordIntent(private val context: Context) : Intent(ACTION) {
    init {
        setPackage(context.packageName)
    }

    fun launch() = context.startActivity(this)

    companion object {
        const val ACTION = "es.velvitro.odiloapp.action.FORGOT_PASSWORD"
    }
}
