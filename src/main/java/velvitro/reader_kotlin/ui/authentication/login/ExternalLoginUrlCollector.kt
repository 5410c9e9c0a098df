/*
 * Flow collector that writes every emitted URL into the view model's external login URL field, so
 * the last emission wins.
 */
package velvitro.reader_kotlin.ui.authentication.login

import kotlinx.coroutines.flow.FlowCollector

internal class ExternalLoginUrlCollector(
    private val model: LoginViewModel,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        model._externalLoginUrl = value
    }
}
