/*
 * Holds the groups another screen passes in; it loads nothing itself and stays Idle until
 * setUserGroups runs.
 */
package velvitro.reader_kotlin.ui.usergroups.viewmodels

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import velvitro.reader_kotlin.ui.usergroups.models.UserGroupsUi

/** The groups handed to the group screen. */
class UserGroupsViewModel : ViewModel() {

    sealed class UiState {
        object Idle : UiState()
        data class Loaded(val userGroupsUi: UserGroupsUi?) : UiState()
    }

    private val _viewState = MutableStateFlow<UiState>(UiState.Idle)
    val viewState: StateFlow<UiState> = _viewState.asStateFlow()

    fun setUserGroups(groups: UserGroupsUi) {
        // Each call replaces the shown groups; Loaded's field allows null, but this setter always
        // passes a value.
        _viewState.value = UiState.Loaded(groups)
    }
}
