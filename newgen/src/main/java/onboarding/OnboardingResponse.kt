package onboarding

/** The answers the patron gave to one onboarding question. */
data class OnboardingResponse(val questionId: String, val answerIds: List<String>)
