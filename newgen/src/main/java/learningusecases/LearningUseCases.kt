/*
 * Use cases over the Retrofit services for HTML loans and learning experiences. Both act only when
 * their Flow is collected, with one request per collection.
 */
package learningusecases

import errors.ErrorText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import network.RetrofitDb

/** The address an HTML loan's link resolves to (the library service extracts it from the page). */
class GetHTMLUrlUseCase(private val retrofitDb: RetrofitDb) {
    operator fun invoke(html: String): Flow<String> = flow {
        val json = retrofitDb.libraryService().getHTMLFiles(html, "HTML", "false", "true")
        // Falls back to the input HTML when the response has no url, or a JSON null there.
        emit(json.get("url")?.takeIf { !it.isJsonNull }?.asString ?: html)
    }
}

/** The learning experience that goes with a title, searched by its title among the experiences. */
class GetUrlLearningAssociatedUseCase(private val retrofitDb: RetrofitDb) {
    /**
     * ToBeDetermined is a state callers can hold; this class never emits it.
     */
    sealed class LearningUrlResult {
        object ToBeDetermined : LearningUrlResult()
        data class OnError(val error: ErrorText) : LearningUrlResult()
        data class Success(val url: String, val id: String) : LearningUrlResult()
    }

    /** [rhid] narrows nothing the search takes; the first experience found is the one. */
    fun getLearningUrl(title: String, rhid: String): Flow<LearningUrlResult> = flow<LearningUrlResult> {
        // Only the first experience returned counts; an empty result becomes an OnError naming the
        // title.
        val experience = retrofitDb.retrofitService().getLearningExperiencesAssociated(1, 0, true, title).firstOrNull()
        emit(
            if (experience != null) LearningUrlResult.Success(experience.url, experience.id)
            else LearningUrlResult.OnError(ErrorText("No learning experience for $title"))
        )
    }.catch { emit(LearningUrlResult.OnError(ErrorText.of(it))) }
}
