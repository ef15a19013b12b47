/*
 * Computes the study statistics from the database, the per-day study seconds and StudyPlanStore on
 * each call, then caches them in Prefs. One query counts the questions answered in any mode and
 * how many of those carry the wrong mark.
 */
package com.syritec.adapp.service

import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.util.StudyPlanStore
import java.time.DayOfWeek
import java.time.LocalDate

/** 学习记录的统计：totalStudyTime 以分钟计，correctRate 为 0..1。 */
data class StudyStatsData(
    val totalStudyTime: Long,
    val totalQuestions: Int,
    val studyDays: Int,
    val correctRate: Double
)

/**
 * 从已存的数据算出学习记录：数据库里的作答与错题标记、StudyPlanStore 的练习天数、练习计时。
 * 算出的数字同时写回学习记录页先读的 Prefs 键。
 */
object StudyStatsService {

    fun getStudyStats(): StudyStatsData {
        val (answered, wrong) = DatabaseManager.getWritableDb().rawQuery(
            "SELECT COUNT(*), COALESCE(SUM(wrongMark), 0) FROM TopicForm WHERE orderAnswer != '' OR " +
            "highAnswer != '' OR fallibilityAnswer != '' OR sprintAnswer != '' OR secrecyAnswer != '' OR categoryAnswer != ''",
            null
        ).use { it.moveToFirst(); it.getInt(0) to it.getInt(1) }
        val seconds = AnswerStateManager.studySecondsByDay()
        val today = LocalDate.now()
        val monday = today.with(DayOfWeek.MONDAY)
        // Every answered question without the wrong mark counts as correct: 40 answered with 10
        // marked gives 0.75. Minutes are whole, so 119 s counts as 1.
        val stats = StudyStatsData(
            totalStudyTime = seconds.values.sum() / 60,
            totalQuestions = answered,
            studyDays = StudyPlanStore.practisedDays(),
            correctRate = if (answered > 0) (answered - wrong).toDouble() / answered else 0.0
        )
        Prefs.putInt("total_questions", stats.totalQuestions)
        Prefs.putLong("total_study_time", stats.totalStudyTime)
        Prefs.putInt("study_days", stats.studyDays)
        Prefs.putInt("today_study_time", ((seconds[today] ?: 0L) / 60).toInt())
        // The week starts on Monday, so only days from this week's Monday onward are summed.
        Prefs.putInt("week_study_time", (seconds.filterKeys { !it.isBefore(monday) }.values.sum() / 60).toInt())
        return stats
    }
}
