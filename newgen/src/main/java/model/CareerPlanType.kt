package model

/** A career plan is named after the library's customer type (school, academic, corporate). */
typealias CareerPlanType = configuration.CustomerType
