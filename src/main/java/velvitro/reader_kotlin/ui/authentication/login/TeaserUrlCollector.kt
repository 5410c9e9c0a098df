/*
 * Publishes each non-null teaser URL as a new Event; null emissions are skipped and the previous
 * event stays.
 */
package velvitro.reader_kotlin.ui.authentication.login

import event.Event
import kotlinx.coroutines.flow.FlowCollector

private class TeaserUrlCollector(
    private val model: LoginViewModel,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        value?.let { model._teaserUrlEvent.value = Event(it) }
    }
}
