/*
 * Each use case reads the patron id from the stored session, makes one server call (two for
 * deletion) and emits the result once per collection. Personal goals differ by kind. A daily goal
 * is counted in minutes and ends tonight; a monthly goal is counted in titles and ends on the
 * month's last day.
 */
package usecases

import app.prefs.HandlePreferences
import challenges.Challenge
import challenges.ChallengeType
import challenges.ChallengeUnit
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource

/** The signed-in patron's active challenges: their own daily and monthly goals and the administrators'. */
class GetActiveChallengesUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    fun execute(): Flow<List<Challenge>> = flow { emit(dataSource.getActiveChallengesForUser(preferences.patronId())) }
}

/**
 * Sets the patron's own daily goal (minutes, until the end of today) or monthly goal (titles, until
 * the end of this month); emits the challenge the server made.
 */
class AddPersonalChallengeUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    fun execute(isDaily: Boolean, goal: Int): Flow<Challenge> = flow {
        val end = Calendar.getInstance().apply {
            // Example: in a 30-day month the day becomes 30, and in a leap-year February it
            // becomes 29. Daily goals keep today's date.
            if (!isDaily) set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59)
        }
        // The device's language code, read at call time, is sent with the challenge.
        emit(
            dataSource.postAddChallenge(
                preferences.patronId(),
                Locale.getDefault().language,
                if (isDaily) ChallengeType.DAILY else ChallengeType.MONTH,
                end.timeInMillis,
                goal,
                if (isDaily) ChallengeUnit.MINUTES else ChallengeUnit.TITLES
            )
        )
    }
}

/** Deletes the patron's own daily (isDaily) or monthly challenge; emits whether the server removed one. */
class DeletePersonalChallengeUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    fun execute(isDaily: Boolean): Flow<Boolean> = flow {
        val patronId = preferences.patronId()
        val type = if (isDaily) ChallengeType.DAILY else ChallengeType.MONTH
        // Asks the server again rather than using any earlier list, and takes only the first
        // personal challenge of that kind.
        val challenge = dataSource.getActiveChallengesForUser(patronId).firstOrNull { it.personal && it.type == type }
        // The && stops early: with no such challenge the delete call is skipped and false is
        // emitted.
        emit(challenge != null && dataSource.deleteChallenge(patronId, challenge.id))
    }
}

/** The badges the signed-in patron has earned. */
class GetBadgesUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    /**
     * Unearned badges are dropped here, after the data source's list arrives.
     */
    fun execute(): Flow<List<ranking.Badge>> = flow { emit(dataSource.getBadges(preferences.patronId()).filter { it.achieved }) }
}

/** The signed-in patron's place in each ranking (ranking name to value). */
class GetRankingUseCase(private val dataSource: DataSource, private val preferences: HandlePreferences) {
    /**
     * Values may be null, so callers must handle a ranking with no place.
     */
    fun execute(): Flow<Map<String, ranking.RankingValue?>> = flow { emit(dataSource.getRanking(preferences.patronId())) }
}
