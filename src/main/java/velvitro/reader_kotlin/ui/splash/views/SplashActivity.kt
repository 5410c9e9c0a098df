/*
 * Holds only a companion function that returns a fixed intent action string; the activity adds
 * nothing to BaseActivity.
 */
package velvitro.reader_kotlin.ui.splash.views

import core.BaseActivity

/** The start screen; its callers only name its class and its restart action. Nothing starts it in this build. */
class SplashActivity : BaseActivity() {
    companion object {
        /** The action of an intent that restarts the app from the start screen. */
        fun getRestartAction() = "es.velvitro.odiloapp.action.RESTART"
    }
}
