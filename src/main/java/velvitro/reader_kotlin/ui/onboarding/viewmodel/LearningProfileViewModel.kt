/*
 * Builds the learning-profile screen state by pairing saved onboarding selections with the
 * question catalogue. init collects the stored selections, and each emission runs loadQuestions.
 * loadQuestions reads the first question list, turns each matching selection into a
 * ResponseOnboarding holding the chosen answer names, then appends unanswered questions with empty
 * answers. Everything lands in one StateFlow, which also carries the loading and error flags and
 * the open question id that itemClick and onboardingDone set and clear.
 */
package velvitro.reader_kotlin.ui.onboarding.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import questions.Answer
import responses.QuestionSelection
import responses.ResponseOnboarding
import timber.log.Timber
import usecases.LoadOnboardingQuestionsUseCase
import usecases.LoadOnboardingResponsesUseCase

class LearningProfileViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val loadOnboardingQuestionsUseCase: LoadOnboardingQuestionsUseCase,
    private val loadOnboardingResponsesUseCase: LoadOnboardingResponsesUseCase
) : ScopedViewModel(uiDispatcher) {

    /**
     * Immutable snapshot of the screen; an openQuestionId of null means no question is open.
     */
    data class LearningProfileUiState(
        val showLoading: Boolean = false,
        val error: Boolean = false,
        val responseOnboarding: List<ResponseOnboarding> = emptyList(),
        val openQuestionId: Int? = null,
    )

    private val _state = MutableStateFlow(LearningProfileUiState())
    val state = _state.asStateFlow()

    // Collects the answer names along the path down to the answer with targetId
    private fun dfsSearchResponse(
        answers: List<Answer>,
        targetId: String,
        storeResponse: MutableList<String>
    ): Boolean {
        /**
         * Backtracking search: a name is pushed before the checks and popped if neither the answer
         * nor its subtree matches. On true the list ends with the path from the top level to the
         * target, e.g. A > B(target) gives [A, B]; on false it is left as it was on entry.
         */
        answers.forEach {
            storeResponse.add(it.name)
            if (it.id == targetId) return true
            if (dfsSearchResponse(
                    it.children,
                    targetId,
                    storeResponse
                )) return true
            storeResponse.removeLast()
        }
        return false
    }

    private suspend fun loadQuestions(questionSelections: List<QuestionSelection>) {
        val listResponseOnboarding = mutableListOf<ResponseOnboarding>()
        // Only the first emitted list is used. A failing flow sets the error flag and ends empty,
        // so questions becomes an empty map.
        val questions = loadOnboardingQuestionsUseCase.execute()
            .catch { _state.update { it.copy(error = true) } }
            .firstOrNull()?.associateBy { question -> question.id } ?: emptyMap()
        // With no selections, every question is listed with no answers.
        if (questionSelections.isEmpty()) {
            questions.forEach { (_, question) ->
                listResponseOnboarding.add(
                    ResponseOnboarding(
                        id = question.id,
                        title = question.title,
                        single = question.multiple,
                        answers = listOf(),
                    )
                )
            }
        } else {
            questionSelections.forEach { question ->
                questions[question.id]?.let {
                    val responses = mutableListOf<String>()
                    // Multiple-choice answers are a flat list, so names are kept in the question's
                    // own answer order, not the selection order. Otherwise only the first selected
                    // id is searched for in the answer tree.
                    if (it.multiple) {
                        it.answers.forEach { answer ->
                            if (question.answerIds.contains(answer.id))
                                responses.add(answer.name)
                        }
                    } else dfsSearchResponse(
                        it.answers,
                        question.answerIds[0],
                        responses
                    )
                    listResponseOnboarding.add(
                        ResponseOnboarding(
                            id = it.id,
                            title = it.title,
                            single = it.multiple,
                            answers = responses,
                        )
                    )
                }
            }
            // Questions without a selection are appended after the answered ones, in catalogue
            // order.
            if (listResponseOnboarding.size != questions.size) {
                val questionsSelection = listResponseOnboarding.map { it.id }.toSet()
                questions.forEach { (_, question) ->
                    if (question.id !in questionsSelection) listResponseOnboarding.add(
                        ResponseOnboarding(
                            id = question.id,
                            title = question.title,
                            single = question.multiple,
                            answers = listOf(),
                        )
                    )
                }
            }
        }
        // Loading is cleared here on success; the error flag is never reset.
        _state.update {
            it.copy(responseOnboarding = listResponseOnboarding, showLoading = false)
        }
    }

    fun init() {
        viewModelScope.launch {
            // Each new set of stored selections rebuilds the whole list. Loading turns on before
            // the first value arrives.
            loadOnboardingResponsesUseCase.execute()
                .onStart { _state.update { it.copy(showLoading = true) } }
                .catch { e ->
                    Timber.e(e)
                    // A failure only stops the spinner; it does not set the error flag.
                    _state.update { it.copy(showLoading = false) }
                }
                .collect { questionSelection ->
                    loadQuestions(
                        questionSelections = questionSelection
                    )
                }
        }
    }

    fun itemClick(questionId: Int) {
        _state.update { it.copy(openQuestionId = questionId) }
    }

    fun onboardingDone() {
        _state.update { it.copy(openQuestionId = null) }
    }
}
