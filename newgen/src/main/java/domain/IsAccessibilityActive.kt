/*
 * Asks the AccessibilityManager system service for both flags; it answers false when the service
 * is missing or either flag is off.
 */
package domain

import android.content.Context
import android.view.accessibility.AccessibilityManager

/** Whether a spoken-feedback service (such as TalkBack) is running, i.e. accessibility touch exploration is on. */
class IsAccessibilityActive(private val context: Context) {
    fun isActive(): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
        return manager.isEnabled && manager.isTouchExplorationEnabled
    }
}
