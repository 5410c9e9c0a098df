package addchallenge

/** The body of a new personal challenge (the service names it NewChallenge). */
typealias AddChallengeRequest = pj.NewChallenge
