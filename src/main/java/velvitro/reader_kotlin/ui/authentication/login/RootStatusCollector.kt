/*
 * Wraps each emitted root status in a new Event and publishes it through the view model's root
 * status holder.
 */
package velvitro.reader_kotlin.ui.authentication.login

import device.RootStatus
import event.Event
import kotlinx.coroutines.flow.FlowCollector

private class RootStatusCollector(
    private val model: LoginViewModel,
) : FlowCollector<RootStatus> {

    override suspend fun emit(value: RootStatus) {
        model._rootStatusEvent.value = Event(value)
    }
}
