/*
 * Maps the pj ranking types into the ranking package's models field by field. For example, score
 * actions (read,5), (read,3) and (share,2) fold into {read=8, share=2}.
 */
package rankingmappers

import pj.Badge
import pj.Ranking
import pj.ScoreDetail
import ranking.RankingValue
import ranking.ScoreDetails

/**
 * Fields are copied in the same order and the values are unchanged.
 */
fun Badge.toBadge() = ranking.Badge(id, name, description, imageUrl, achieved, date)

/** [points] are the patron's, the same in every ranking. */
fun Ranking.Position.toRanking(points: Int) = RankingValue(position, total, points)

/** An action listed twice adds up its points. */
fun ScoreDetail.toScoreDetails() = ScoreDetails(
    month,
    points,
    actions.groupingBy { it.action }.fold(0) { sum, action -> sum + action.points },
)
