/*
 * After a successful login, records the user id for tracking and picks the next screen. When the
 * configuration requires terms acceptance and the user has not accepted them, navigation goes to
 * the change-password destination carrying the entered password as extra; otherwise it goes to
 * main. The loading flag is cleared last, after navigation is set.
 */
package velvitro.reader_kotlin.ui.authentication.login

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import velvitro.reader.domain.login.UserInfo
import tracking.setUserId

private class LoginUserInfoCollector(
    private val model: LoginViewModel,
) : FlowCollector<UserInfo> {

    override suspend fun emit(value: UserInfo) {
        setUserId(value.id)
        if (model._configuration.isTermsAcceptanceRequired() && !value.termsAccepted) {
            model._navigationState.value = LoginViewModel.NavigationState(
                navigation = NavigationDestination.CHANGE_PASS,
                extra = model.getPasswordText().value,
            )
        } else {
            model._navigationState.value = LoginViewModel.NavigationState(
                navigation = NavigationDestination.MAIN,
            )
        }
        model._state.update { it.copy(loading = false) }
    }
}
