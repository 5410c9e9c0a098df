/*
 * On each emitted user info, clears the loading flag in the view model state and sets navigation
 * to the main destination; the user info itself is never read.
 */
package velvitro.reader_kotlin.ui.authentication.login

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import velvitro.reader.domain.login.UserInfo

private class ExternalLoginUserInfoCollector(
    private val model: LoginViewModel,
) : FlowCollector<UserInfo> {

    override suspend fun emit(value: UserInfo) {
        model._state.update {
            it.copy(loading = false)
        }
        model._navigationState.value = LoginViewModel.NavigationState(
            navigation = NavigationDestination.MAIN,
        )
    }
}
