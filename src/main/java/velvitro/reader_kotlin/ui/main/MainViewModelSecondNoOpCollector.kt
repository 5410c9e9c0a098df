/*
 * A FlowCollector of Unit whose emit discards each value, doing nothing.
 */
package velvitro.reader_kotlin.ui.main

import kotlinx.coroutines.flow.FlowCollector

private object MainViewModelSecondNoOpCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = Unit
}
