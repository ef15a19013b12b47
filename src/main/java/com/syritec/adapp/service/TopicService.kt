/*
 * Reads questions from TopicForm into TopicForm objects and writes answers back. Every list query
 * goes through query, which binds each argument as text and maps each cursor row with toTopic.
 * submitAnswer reads the question first so it can grade the answer before the update.
 */
package com.syritec.adapp.service

import android.content.ContentValues
import android.database.Cursor
import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.data.db.TopicDao
import com.syritec.adapp.data.model.PracticeMode
import com.syritec.adapp.data.model.TopicForm

/**
 * 题目查询与作答记录，读写 DatabaseManager 的 TopicForm 表。
 */
object TopicService {

    val topicDao = TopicDao

    /**
     * Ordered by id, so pages are stable: offset 20 with limit 20 gives the chapter's 21st to 40th
     * questions.
     */
    fun getTopicsByChapterPaged(subjectType: Int, chapter: String, offset: Int, limit: Int): List<TopicForm> =
        query("subjectType = ? AND topicChapter = ? ORDER BY id LIMIT ? OFFSET ?",
            subjectType, chapter, limit, offset)

    /** (章节名, 题数)，按章节首题的顺序。 */
    fun getChaptersWithCount(subjectType: Int): List<Pair<String, Int>> =
        DatabaseManager.getWritableDb().rawQuery(
            "SELECT topicChapter, COUNT(*) FROM TopicForm WHERE subjectType = ? AND topicChapter != '' " +
            "GROUP BY topicChapter ORDER BY MIN(id)",
            arrayOf(subjectType.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getInt(1)) } }

    /**
     * Collected questions of all subjects, grouped by subject.
     */
    fun getAllCollectedTopics(): List<TopicForm> = query("isCollect = 1 ORDER BY subjectType, id")

    fun getTopicsByChapter(subjectType: Int, chapter: String): List<TopicForm> =
        query("subjectType = ? AND topicChapter = ? ORDER BY id", subjectType, chapter)

    /**
     * topicType is 1, 2 or 3 for true/false, single choice and multiple choice.
     */
    fun getTopicsByType(subjectType: Int, topicType: Int): List<TopicForm> =
        query("subjectType = ? AND topicType = ? ORDER BY id", subjectType, topicType)

    /** 清空该科目在该模式下的作答。 */
    fun clearPracticeAnswers(subjectType: Int, mode: PracticeMode) {
        // Only the chosen mode's column is reset; wrong marks, answerTime and other modes' answers
        // stay.
        DatabaseManager.getWritableDb().update("TopicForm", ContentValues().apply { put(mode.column, "") },
            "subjectType = ?", arrayOf(subjectType.toString()))
    }

    /** 记下作答和作答时间；答错的题进错题本（wrongMark = 1，记下时间）。 */
    fun submitAnswer(topicId: Int, mode: PracticeMode, answer: String) {
        // An unknown id does nothing.
        val topic = query("id = ?", topicId).firstOrNull() ?: return
        val now = System.currentTimeMillis()
        val row = ContentValues().apply {
            put(mode.column, answer)
            put("answerTime", now)
            // A correct answer leaves wrongMark and wrongTime untouched, so a question once marked
            // wrong stays in the error book until clearWrongMarks.
            if (!topic.isCorrectAnswer(answer)) {
                put("wrongMark", 1)
                put("wrongTime", now)
            }
        }
        // Writes by id; answerTime is set on every submission, and TopicDao reads it for today's
        // answered count.
        DatabaseManager.getWritableDb().update("TopicForm", row, "id = ?", arrayOf(topicId.toString()))
    }

    /** 按条件查题；条件里的 ? 依次取 args。 */
    internal fun query(where: String, vararg args: Any): List<TopicForm> =
        DatabaseManager.getWritableDb().rawQuery(
            "SELECT * FROM TopicForm WHERE $where", args.map { it.toString() }.toTypedArray()
        ).use { c -> buildList { while (c.moveToNext()) add(c.toTopic()) } }

    private fun Cursor.toTopic(): TopicForm {
        // SQL NULL becomes '', and a missing column name throws.
        fun s(name: String) = getString(getColumnIndexOrThrow(name)) ?: ""
        fun i(name: String) = getInt(getColumnIndexOrThrow(name))
        return TopicForm(
            id = i("id"), subjectType = i("subjectType"), topicType = i("topicType"),
            topic = s("topic"), topicImg = s("topicImg"),
            optionA = s("optionA"), optionB = s("optionB"), optionC = s("optionC"), optionD = s("optionD"),
            standardAnswer = s("standardAnswer"), analysis = s("analysis"), topicChapter = s("topicChapter"),
            isCollect = i("isCollect"),
            orderAnswer = s("orderAnswer"), highAnswer = s("highAnswer"), fallibilityAnswer = s("fallibilityAnswer"),
            sprintAnswer = s("sprintAnswer"), secrecyAnswer = s("secrecyAnswer"), categoryAnswer = s("categoryAnswer")
        )
    }
}
