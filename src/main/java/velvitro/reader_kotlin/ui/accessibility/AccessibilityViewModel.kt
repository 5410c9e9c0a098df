/*
 * Exposes whether accessibility is active as a state flow, first read through
 * IsAccessibilityActive when the view model is created.
 */
package velvitro.reader_kotlin.ui.accessibility

import androidx.lifecycle.ViewModel

import domain.IsAccessibilityActive

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccessibilityViewModel(
    val isAccessibilityActive: IsAccessibilityActive
) : ViewModel() {
    private val _accessibilityState = MutableStateFlow(false)
    val accessibilityState: StateFlow<Boolean> = _accessibilityState.asStateFlow()

    init {
        checkAccessibility()
    }

    /**
     * The flow changes only when this runs, replacing the previous value with the current result
     * of isActive.
     */
    fun checkAccessibility() {
        _accessibilityState.value = isAccessibilityActive.isActive()
    }
}
