/*
 * Starts MainActivity with NEW_TASK and CLEAR_TASK, so every activity already in the task is
 * removed. NEW_TASK also lets a non-activity context start it.
 */
package main

import android.content.Context
import android.content.Intent
import velvitro.reader_kotlin.ui.main.MainActivity

/** Opens the main screen as the only screen of a new task. */
class MainIntent(private val context: Context) {
    fun launch() {
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }
}
