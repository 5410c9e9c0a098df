/*
 * Derives the "more" menu's visibility flags from stored preferences each time the flow is
 * collected.
 */
package usecases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import storage.PreferenceStore
import visibility.ShowItems

/** The "more" menu's optional items: the introduction shows once an introduction was stored. */
class GetVisibilityItemsMoreUseCase(private val store: PreferenceStore) {
    operator fun invoke(): Flow<ShowItems> = flow {
        // A missing key reads as the "" default, so the introduction stays hidden until a
        // non-empty value is stored under INTRODUCTION.
        emit(ShowItems(introduction = store.getString(INTRODUCTION, "").isNotEmpty()))
    }

    companion object {
        /** The key the introduction's configuration is stored under. */
        const val INTRODUCTION = "introduction_configuration"
    }
}
