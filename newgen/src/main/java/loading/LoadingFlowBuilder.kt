/*
 * Tags every value of a flow with true. The builder never emits false, and the source's errors and
 * completion pass through unchanged.
 */
package loading

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Pairs each value of a flow with whether it is a loaded result (true once the value has arrived). */
class LoadingFlowBuilder {
    fun <T> build(flow: Flow<T>): Flow<Pair<Boolean, T>> = flow.map { true to it }
}
