/*
 * Builds each practice list by passing a where-clause and the subject number to
 * TopicService.query. It also keeps the questions of the running practice in memory and records
 * the secret-paper results in Prefs as one string per subject. Collect toggles write straight to
 * the TopicForm table, and every explanation-page address is built from H5_BASE.
 */
package com.syritec.adapp.viewmodel

import android.content.ContentValues
import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.util.Prefs

/**
 * 各练习模式的题目清单、收藏与考前密卷统计，以及科目二、三的讲解页地址。
 */
object SubjectViewModel {
    private const val H5_BASE = "https://pic.example/h5/drivingTest"

    /** 正在进行的练习的题目，屏幕重建时沿用。 */
    var currentPracticeQuestions: List<TopicForm> = emptyList()
        /**
         * Renames the JVM setter so it does not clash with setCurrentPracticeQuestions below,
         * which has the same JVM signature.
         */
        @JvmName("assignCurrentPracticeQuestions") set

    fun setCurrentPracticeQuestions(questions: List<TopicForm>) {
        currentPracticeQuestions = questions
    }

    fun getOrderPracticeTopics(subjectType: Int): List<TopicForm> =
        TopicService.query("subjectType = ? ORDER BY id", subjectType)

    /** 随机练习：本科目全部题目，打乱顺序。 */
    fun selectSprintTopicLists(subjectType: Int): List<TopicForm> = getOrderPracticeTopics(subjectType).shuffled()

    /** 精选 500 题的四套清单：type 为 sprint、high、choice、fallibility。 */
    fun selectChoice500TopicLists(subjectType: Int, type: String): List<TopicForm> {
        // Only list names from DatabaseManager.PRACTICE_LISTS reach the query text, because type
        // becomes a column name in it; any other value throws IllegalArgumentException.
        require(type in DatabaseManager.PRACTICE_LISTS) { "unknown list $type" }
        return TopicService.query("subjectType = ? AND $type = 1 ORDER BY id", subjectType)
    }

    fun selectSecrecyTopicLists(subjectType: Int): List<TopicForm> =
        TopicService.query("subjectType = ? AND secrecy = 1 ORDER BY id", subjectType)

    /** 模拟考试试卷：科一 100 道判断、单选题，科四 50 道（含多选），题库不足时取全部，打乱顺序。 */
    fun getExamTopics(subjectType: Int): List<TopicForm> =
        if (subjectType == 4) getOrderPracticeTopics(4).shuffled().take(50)
        else TopicService.query("subjectType = ? AND topicType != 3", subjectType).shuffled().take(100)

    fun getWrongPracticeTopics(subjectType: Int): List<TopicForm> =
        TopicService.query("subjectType = ? AND wrongMark = 1 ORDER BY id", subjectType)

    fun getAllWrongPracticeTopics(): List<TopicForm> = TopicService.query("wrongMark = 1 ORDER BY subjectType, id")

    fun getAllCollectedTopics(): List<TopicForm> = TopicService.getAllCollectedTopics()

    /** 切换收藏，返回新的状态（true = 已收藏）。 */
    fun toggleCollectStatus(topicId: Int): Boolean {
        // The new state is the opposite of the stored one: a stored 1 becomes uncollected, and
        // anything else becomes collected.
        val collected = TopicService.query("id = ?", topicId).firstOrNull()?.isCollect != 1
        DatabaseManager.getWritableDb().update("TopicForm",
            ContentValues().apply { put("isCollect", if (collected) 1 else 0) }, "id = ?", arrayOf(topicId.toString()))
        return collected
    }

    /** 考前密卷的作答记录：每题最近一次是否答对，存于 secrecy_stats_科目。 */
    fun updateSecrecyStats(subjectType: Int, topicId: Int, answer: String, correct: Boolean) {
        // An empty answer is not recorded, so the question does not count as answered.
        if (answer.isEmpty()) return
        // A repeat answer for the same topic overwrites its earlier result and keeps its place in
        // the string.
        val results = secrecyResults(subjectType).toMutableMap()
        results[topicId] = correct
        Prefs.putString("secrecy_stats_$subjectType", results.entries.joinToString(",") { "${it.key}:${if (it.value) 1 else 0}" })
    }

    /** 考前密卷已答题数和答对题数。 */
    fun getSecrecyStats(subjectType: Int): Pair<Int, Int> =
        secrecyResults(subjectType).let { it.size to it.values.count { correct -> correct } }

    /**
     * Parses "12:1,15:0" into {12=true, 15=false}, which getSecrecyStats turns into (2, 1); parts
     * without a colon are dropped.
     */
    private fun secrecyResults(subjectType: Int): Map<Int, Boolean> =
        Prefs.getString("secrecy_stats_$subjectType").split(",").filter { it.contains(":") }
            .associate { it.substringBefore(":").toInt() to (it.substringAfter(":") == "1") }

    val subject2ExamList: List<SubjectTwoExamProject> = listOf(
        SubjectTwoExamProject("倒车入库", "$H5_BASE/subject2/p1.html", "enter_subject_two_p1.png"),
        SubjectTwoExamProject("侧方停车", "$H5_BASE/subject2/p2.html", "enter_subject_two_p2.png"),
        SubjectTwoExamProject("坡道定点停车和起步", "$H5_BASE/subject2/p3.html", "enter_subject_two_p3.png"),
        SubjectTwoExamProject("直角转弯", "$H5_BASE/subject2/p4.html", "enter_subject_two_p4.png"),
        SubjectTwoExamProject("曲线行驶", "$H5_BASE/subject2/p5.html", "enter_subject_two_p5.png")
    )

    /**
     * subjectNo goes into the path unchecked, so subject 2 gives subject2/flow.html and subject 3
     * gives subject3/flow.html.
     */
    fun getExamFlowUrl(subjectNo: Int): String = "$H5_BASE/subject$subjectNo/flow.html"

    fun getExamRuleUrl(subjectNo: Int): String = "$H5_BASE/subject$subjectNo/rule.html"

    fun getExamStandardUrl(subjectNo: Int): String = "$H5_BASE/subject$subjectNo/standard.html"

    val sub3ExamDetailUrl: String = "$H5_BASE/subject3/detail.html"
}
