/*
 * Holds one question row with its per-mode answers and checks a given answer against the standard
 * one. getAnswer and setAnswer route a PracticeMode to its answer property. isCorrectAnswer
 * applies separate rules to true/false and choice questions.
 */
package com.syritec.adapp.data.model

/**
 * 题目：TopicForm 表的一行。
 *
 * topicType 1 = 判断，2 = 单选，3 = 多选；standardAnswer 为 "A"、"A,C"，判断题为 "对"/"错"。
 * 各练习模式的作答存在各自的列里，'' 表示未作答。
 */
data class TopicForm(
    val id: Int,
    val subjectType: Int,
    val topicType: Int,
    val topic: String,
    val topicImg: String = "",
    val optionA: String = "",
    val optionB: String = "",
    val optionC: String = "",
    val optionD: String = "",
    val standardAnswer: String,
    val analysis: String = "",
    val topicChapter: String = "",
    var isCollect: Int = 0,
    var orderAnswer: String = "",
    var highAnswer: String = "",
    var fallibilityAnswer: String = "",
    var sprintAnswer: String = "",
    var secrecyAnswer: String = "",
    var categoryAnswer: String = ""
) {
    // The bank is stored as plain text, so the decoded forms are the columns themselves.
    fun decodedTopic(): String = topic
    fun decodedTopicImg(): String = topicImg
    fun decodedStandardAnswer(): String = standardAnswer

    /**
     * Only options with non-blank text are returned, keyed A to D; a two-option question gives
     * just A and B.
     */
    fun decodedOptions(): List<Pair<String, String>> =
        listOf("A" to optionA, "B" to optionB, "C" to optionC, "D" to optionD).filter { it.second.isNotBlank() }

    /** 判断题的两个选项：A 为"对"，B 为"错"。 */
    fun judgeOptions(): List<Pair<String, String>> = listOf("A" to "对", "B" to "错")

    fun getAnswer(mode: PracticeMode): String = when (mode) {
        PracticeMode.ORDER -> orderAnswer
        PracticeMode.HIGH -> highAnswer
        PracticeMode.FALLIBILITY -> fallibilityAnswer
        PracticeMode.SPRINT -> sprintAnswer
        PracticeMode.SECRECY -> secrecyAnswer
        PracticeMode.CATEGORY -> categoryAnswer
    }

    fun setAnswer(mode: PracticeMode, answer: String) {
        when (mode) {
            PracticeMode.ORDER -> orderAnswer = answer
            PracticeMode.HIGH -> highAnswer = answer
            PracticeMode.FALLIBILITY -> fallibilityAnswer = answer
            PracticeMode.SPRINT -> sprintAnswer = answer
            PracticeMode.SECRECY -> secrecyAnswer = answer
            PracticeMode.CATEGORY -> categoryAnswer = answer
        }
    }

    /** 判断题的 "A"/"B" 按 对/错 比较；选择题按选项集合比较，"C,A" 与 "A,C" 相同。 */
    fun isCorrectAnswer(answer: String): Boolean {
        // True/false: A and B map to 对 and 错, and anything else is compared as typed after
        // trimming; for example, 'B' against standardAnswer '错' is correct.
        if (topicType == 1) {
            val judged = when (answer.trim()) { "A" -> "对"; "B" -> "错"; else -> answer.trim() }
            return judged == standardAnswer.trim()
        }
        // Choice: split on commas, trim, drop blanks and sort, so ' C, A ,' gives {A, C} and
        // matches 'A,C'; an empty or all-comma answer is never correct.
        fun keys(s: String) = s.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSortedSet()
        return keys(answer).isNotEmpty() && keys(answer) == keys(standardAnswer)
    }
}
