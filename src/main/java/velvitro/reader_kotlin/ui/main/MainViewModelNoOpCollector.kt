/*
 * A FlowCollector of Unit whose emit ignores every value it receives.
 */
package velvitro.reader_kotlin.ui.main

import kotlinx.coroutines.flow.FlowCollector

private object MainViewModelNoOpCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = Unit
}
