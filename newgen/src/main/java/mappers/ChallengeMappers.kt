/*
 * Maps a domain Challenge into the UI model of each challenge screen, renaming target to goal and
 * progress to consumed or completed. It also maps a titles challenge entry to a RecordModelUI.
 * Only the admin model keeps the title, the end date and a category.
 */
package mappers

import challenges.Challenge
import model.ChallengeCategory
import velvitro.reader_kotlin.ui.challenges.models.AdminChallengesUI
import velvitro.reader_kotlin.ui.challenges.models.DailyChallengeUI
import velvitro.reader_kotlin.ui.challenges.models.MonthlyChallengeUI
import velvitro.reader_kotlin.ui.challenges.models.RecordModelUI
import velvitro.reader_kotlin.ui.challenges.models.TitlesChallengeUI

fun Challenge.toDailyChallengeUI() = DailyChallengeUI(id = id, goal = target, consumed = progress, date = startDate)

fun Challenge.toMonthlyChallengeUI() = MonthlyChallengeUI(id = id, goal = target, completed = progress, date = startDate)

/**
 * Any unit other than MINUTES becomes a titles challenge.
 */
fun Challenge.toAdminChallengesUI() = AdminChallengesUI(
    id = id,
    title = title,
    type = ChallengeCategory.fromUnit(unit),
    goal = target,
    completed = progress,
    date = startDate,
    expiration = endDate
)

fun TitlesChallengeUI.mapToRecordModelUI() = RecordModelUI(recordId = recordId, title = title)
