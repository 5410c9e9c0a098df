/*
 * Wraps each prompt-counter read or write in its own cold flow, so the preference is touched only
 * when a collector subscribes and again on every new collection. The getters emit the stored
 * value. The setters emit Unit once the write call has returned, which a collector can take as the
 * sign that the value is stored.
 */
package usecases

import datasource.PreferenceDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// The counters behind the rate-the-app and recommend-the-app prompts. forRate picks the rate
// prompt's counters; without it the recommend prompt's. Each call reads or writes once.

class GetAppStarts(private val preferences: PreferenceDataSource) {
    /**
     * forRate defaults to false, so a call without it reads the recommend prompt's count.
     */
    operator fun invoke(forRate: Boolean = false): Flow<Int> = flow { emit(preferences.getAppStarts(forRate)) }
}

class SetAppStarts(private val preferences: PreferenceDataSource) {
    operator fun invoke(count: Int, forRate: Boolean = false): Flow<Unit> =
        flow { emit(preferences.setAppStarts(count, forRate)) }
}

class GetResourcesOpened(private val preferences: PreferenceDataSource) {
    operator fun invoke(forRate: Boolean = false): Flow<List<String>> =
        flow { emit(preferences.getResourcesOpened(forRate)) }
}

class SetResourcesOpened(private val preferences: PreferenceDataSource) {
    /**
     * The list given is handed on whole to the preferences in a single call.
     */
    operator fun invoke(resources: List<String>, forRate: Boolean = false): Flow<Unit> =
        flow { emit(preferences.setResourcesOpened(resources, forRate)) }
}

/**
 * Emits the preference's answer unchanged; this class adds no rule of its own.
 */
class GetUserCanRateApp(private val preferences: PreferenceDataSource) {
    operator fun invoke(): Flow<Boolean> = flow { emit(preferences.canRateApp()) }
}

class SetUserWantsToRateApp(private val preferences: PreferenceDataSource) {
    operator fun invoke(wants: Boolean): Flow<Unit> = flow { emit(preferences.setUserWantsToRateApp(wants)) }
}

class GetUserCanRecommendApp(private val preferences: PreferenceDataSource) {
    operator fun invoke(): Flow<Boolean> = flow { emit(preferences.canRecommendApp()) }
}

class SetUserWantsToRecommendApp(private val preferences: PreferenceDataSource) {
    operator fun invoke(wants: Boolean): Flow<Unit> = flow { emit(preferences.setUserWantsToRecommendApp(wants)) }
}
