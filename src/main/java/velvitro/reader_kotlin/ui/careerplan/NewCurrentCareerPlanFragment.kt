package velvitro.reader_kotlin.ui.careerplan

/** The active page in its newer form (FeatureFlags.useNewCareerPlan); it shows the same plan. */
class NewCurrentCareerPlanFragment : CurrentCareerPlanFragment()
