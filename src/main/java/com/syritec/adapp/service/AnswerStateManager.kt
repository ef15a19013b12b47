/*
 * Saves and restores practice answer states and progress as Gson JSON in Prefs, and credits study
 * time per day. saveAnswerState writes each state twice: under the state key as the latest
 * position, and under the per-question key. It also compares elapsedSeconds with the last saved
 * state and adds any increase to today's total in StudyPlanStore. checkContinuePractice reads the
 * latest state back through load.
 */
package com.syritec.adapp.service

import com.google.gson.Gson
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.util.StudyPlanStore
import java.time.LocalDate

/** 某一题的作答状态（也是该练习最近的进度位置）。 */
data class AnswerState(
    val currentIndex: Int,
    val selectedAnswer: String,
    val showResult: Boolean,
    val answered: Boolean,
    val isCorrect: Boolean,
    val correctCount: Int,
    val wrongCount: Int,
    val elapsedSeconds: Int
)

data class PracticeProgressStats(
    val totalQuestions: Int = 0,
    val answeredCount: Int = 0,
    val correctCount: Int = 0,
    val wrongCount: Int = 0,
    val accuracyPercent: Int = 0
)

data class PracticeProgress(
    val correctCount: Int = 0,
    val wrongCount: Int = 0,
    val totalTimeSpent: Long = 0L,
    val stats: PracticeProgressStats = PracticeProgressStats()
)

/**
 * 练习的作答状态与进度，存于 Prefs：状态键以 practice_state_ 开头，进度键以 practice_progress_ 开头
 * （退出登录和清除错题按这两个前缀删除）。每题状态存在 "状态键#q序号" 下，状态键本身存最近一次的状态。
 */
object AnswerStateManager {
    private val gson = Gson()
    private const val STUDY_TIME_KEY = "study_time_days"

    fun generatePracticeStateKey(key: String, subjectType: Int): String = "practice_state_${key}_$subjectType"

    fun generatePracticeProgressKey(key: String, subjectType: Int): String = "practice_progress_${key}_$subjectType"

    /** 上次练到的题号；没有保存过时为 null。 */
    fun checkContinuePractice(stateKey: String): Int? = load(stateKey)?.currentIndex

    /**
     * Removes every per-question key by prefix, whatever the question count, then the latest-state
     * key.
     */
    fun clearStateByStateKey(stateKey: String) {
        Prefs.removeByPrefix(listOf("$stateKey#q"))
        Prefs.remove(stateKey)
    }

    /**
     * Removes only the keys q0 to q(questionCount-1); a count of 0 removes just the latest state.
     */
    fun clearAllQuestionStates(stateKey: String, questionCount: Int) {
        for (i in 0 until questionCount) Prefs.remove("$stateKey#q$i")
        Prefs.remove(stateKey)
    }

    fun saveAnswerState(stateKey: String, state: AnswerState) {
        // The practice timer only grows, so the growth since the last save is time studied today.
        val studied = state.elapsedSeconds - (load(stateKey)?.elapsedSeconds ?: 0)
        if (studied > 0) StudyPlanStore.addToDay(STUDY_TIME_KEY, LocalDate.now(), studied.toLong())
        val json = gson.toJson(state)
        Prefs.putString(stateKey, json)
        Prefs.putString("$stateKey#q${state.currentIndex}", json)
    }

    fun savePracticeProgress(progressKey: String, progress: PracticeProgress) {
        Prefs.putString(progressKey, gson.toJson(progress))
    }

    /**
     * An empty stored string means nothing was saved and gives null.
     */
    fun loadPracticeProgress(progressKey: String): PracticeProgress? =
        Prefs.getString(progressKey).takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, PracticeProgress::class.java) }

    /** 每天的学习秒数（练习计时的增长量）。 */
    internal fun studySecondsByDay(): Map<LocalDate, Long> = StudyPlanStore.dayTotals(STUDY_TIME_KEY)

    /**
     * Shared by checkContinuePractice and saveAnswerState; an empty stored string gives null
     * instead of being parsed.
     */
    private fun load(stateKey: String): AnswerState? =
        Prefs.getString(stateKey).takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, AnswerState::class.java) }
}
