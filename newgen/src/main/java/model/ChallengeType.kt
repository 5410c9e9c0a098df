package model

/** The challenge screens' name for the domain challenge type. */
typealias ChallengeType = challenges.ChallengeType
