package yj

data class Skill(
    val id: String = "",
    val name: String = "",
    val level: Int = 0,
    val progress: Float = 0f,
    val recordIds: List<String> = emptyList(),
)

data class CareerPlan(
    val id: String = "",
    val name: String = "",
    val progress: Float = 0f,
    val skills: List<Skill> = emptyList(),
)

data class CareerPlanHistory(val plans: List<CareerPlan> = emptyList())
