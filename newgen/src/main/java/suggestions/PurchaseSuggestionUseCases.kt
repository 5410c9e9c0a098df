/*
 * Wraps the suggestions service in cold flows: each collection reads the patron id from the
 * preferences, makes one call and emits its mapped result. toEntity turns every wire Suggestion
 * into a PurchaseSuggestion.
 */
package suggestions

import app.prefs.HandlePreferences
import entities.PurchaseSuggestion
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import network.RetrofitDb
import search.SearchRecord
import wj.Suggestion

/** The patron's purchase suggestions (SuggestionsService, through RetrofitDb). */
class GetPurchasesSuggestions(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    operator fun invoke(): Flow<List<PurchaseSuggestion>> = flow {
        // A null answer becomes an empty list.
        emit(retrofitDb.suggestionsService().getPurchaseSuggestions(preferences.patronId()).orEmpty().map { it.toEntity() })
    }
}

/** Suggests the library buy a record; an empty answer gives back the suggestion as sent. */
class AddPurchaseSuggestion(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    operator fun invoke(record: SearchRecord): Flow<PurchaseSuggestion> = flow {
        val sent = Suggestion(isbn = record.isbn, title = record.title, author = record.author, recordId = record.id)
        // When the answer is null, the sent object keeps its defaults, so the entity has id "0",
        // an empty status and date 0.
        emit((retrofitDb.suggestionsService().postSuggestion(preferences.patronId(), sent) ?: sent).toEntity())
    }
}

class DeletePurchaseSuggestion(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    /**
     * Emits only after the delete call returns; an exception from the call reaches the collector
     * with nothing emitted.
     */
    operator fun invoke(id: String): Flow<Unit> = flow {
        retrofitDb.suggestionsService().deletePurchaseSuggestion(preferences.patronId(), id)
        emit(Unit)
    }
}


/**
 * The Int id becomes its decimal text.
 */
private fun Suggestion.toEntity() = PurchaseSuggestion(id.toString(), recordId, isbn, title, author, status, date)
