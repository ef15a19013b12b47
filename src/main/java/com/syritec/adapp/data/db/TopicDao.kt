/*
 * Reads the error-book counts and clears their marks in TopicForm. getWrongQuestionStats takes all
 * three counts in one query. It compares wrongTime and answerTime with today's midnight in the
 * device's time zone, as epoch milliseconds. clearWrongMarks resets both mark columns on every row
 * and leaves answers and answerTime as they are.
 */
package com.syritec.adapp.data.db

import com.syritec.adapp.data.model.WrongQuestionStats
import java.time.LocalDate
import java.time.ZoneId

/** 错题本：错题标记（wrongMark / wrongTime）和今日作答（answerTime）的统计。 */
object TopicDao {

    fun getWrongQuestionStats(): WrongQuestionStats {
        val db = DatabaseManager.getWritableDb()
        val todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return db.rawQuery(
            "SELECT (SELECT COUNT(*) FROM TopicForm WHERE wrongMark = 1), " +
            "(SELECT COUNT(*) FROM TopicForm WHERE wrongMark = 1 AND wrongTime >= ?), " +
            "(SELECT COUNT(*) FROM TopicForm WHERE answerTime >= ?)",
            arrayOf(todayStart.toString(), todayStart.toString())
        ).use {
            it.moveToFirst()
            WrongQuestionStats(it.getInt(0), it.getInt(1), it.getInt(2))
        }
    }

    fun clearWrongMarks() {
        DatabaseManager.getWritableDb().execSQL("UPDATE TopicForm SET wrongMark = 0, wrongTime = 0")
    }
}
