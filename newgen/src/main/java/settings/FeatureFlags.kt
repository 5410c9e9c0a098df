package settings

/** Switches between screen versions; a switched-off flag keeps the earlier screen. */
object FeatureFlags {
    private const val NEW_CAREER_PLAN = false

    fun useNewCareerPlan(): Boolean = NEW_CAREER_PLAN
}
