package utils

import androidx.fragment.app.Fragment

/**
 * How the physical copies' "see all" button shows them: inline on a tablet (true), on their own
 * list screen on a phone (false).
 */
fun Fragment.viewAllPhysicalArgument(): Boolean = isTablet()
