package com.syritec.adapp.data.model

/** 错题本的统计：错题总数、今日错题数、今日已答题数。 */
data class WrongQuestionStats(
    val totalWrongQuestions: Int,
    val todayWrongQuestions: Int,
    val todayAnsweredCount: Int
)
