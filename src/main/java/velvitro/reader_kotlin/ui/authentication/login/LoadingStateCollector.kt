/*
 * Copies each emitted boolean into the state's hasCustomLoginField flag, leaving every other state
 * field as it was.
 */
package velvitro.reader_kotlin.ui.authentication.login

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class LoadingStateCollector(
    private val model: LoginViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        model._state.update { it.copy(hasCustomLoginField = value) }
    }
}
