package model

/** A record's ratings summary (the record's rating detail under its other name). */
typealias RatingsSummary = recordinfomodel.RatingDetail
