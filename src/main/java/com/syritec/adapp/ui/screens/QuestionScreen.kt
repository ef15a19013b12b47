package com.syritec.adapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.AnswerStateManager
import com.syritec.adapp.service.PracticeProgress
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.util.EventBus
import com.syritec.adapp.viewmodel.SubjectViewModel

/**
 * 退出练习并跳转到练习结果页
 */
private fun exitToResult(
    nav: NavController,
    practiceType: String,
    subjectType: Int,
    questions: MutableState<List<TopicForm>>,
    isSubmitted: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isSubmittingAnswer: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    subjectKey: String
) {
    // With no questions there is nothing to save or report, so the screen just closes.
    if (questions.value.isEmpty()) {
        nav.popBackStack()
        return
    }

    // 保存当前答案
    if (isSubmitted.value) {
        saveCurrentState(stateKey, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, correctCount, wrongCount, totalTimeSpent)
    }

    // 保存进度
    saveProgress(subjectKey, subjectType, practiceType, correctCount, wrongCount, questions)

    // 使用实时统计进行跳转
    nav.navigate("practice_result/$practiceType/$subjectType/${questions.value.size}/${correctCount.intValue}/${wrongCount.intValue}/${totalTimeSpent.intValue}") {
        // Removing the question screen, inclusive, from the back stack means going back from the
        // result page does not return to the finished practice.
        popUpTo("question") { inclusive = true }
    }
}

/**
 * 退出练习或完成练习
 */
private fun exitOrFinish(
    nav: NavController,
    practiceType: String,
    subjectType: Int,
    questions: MutableState<List<TopicForm>>,
    isSubmitted: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isSubmittingAnswer: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    subjectKey: String
) {
    // If nothing was answered, progress is not saved and the result page is skipped.
    if (correctCount.intValue + wrongCount.intValue == 0) {
        // 没有答题记录，直接返回
        nav.popBackStack()
    } else {
        // 有答题记录，保存并跳转到结果页
        exitToResult(
            nav, practiceType, subjectType, questions, isSubmitted, stateKey,
            currentIndex, userAnswer, hasAnswered, isSubmittingAnswer,
            correctCount, wrongCount, totalTimeSpent, subjectKey
        )
    }
}

/**
 * 跳转到下一题或结束练习
 */
private fun goToNext(
    nav: NavController,
    practiceType: String,
    subjectType: Int,
    isSubmitted: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isSubmittingAnswer: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    subjectKey: String,
    questions: MutableState<List<TopicForm>>,
    selectedForMulti: MutableState<MutableSet<String>>,
    isCorrect: MutableState<Boolean>,
    isLastQuestion: Boolean
) {
    // 保存当前答案
    if (isSubmitted.value) {
        saveCurrentState(stateKey, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, correctCount, wrongCount, totalTimeSpent)
    }

    // On the last question, an unsubmitted answer leaves the user on this screen; nothing is saved
    // and there is no navigation.
    if (isLastQuestion) {
        if (isSubmitted.value) {
            // 保存进度
            saveProgress(subjectKey, subjectType, practiceType, correctCount, wrongCount, questions)

            // 使用实时统计进行跳转
            nav.navigate("practice_result/$practiceType/$subjectType/${questions.value.size}/${correctCount.intValue}/${wrongCount.intValue}/${totalTimeSpent.intValue}") {
                // Same back-stack rule as exitToResult: the question screen is dropped so back
                // from the result does not reopen it.
                popUpTo("question") { inclusive = true }
            }
        }
    } else {
        // The index moves first and the inputs are cleared next, so loadCurrentState restores any
        // saved answer for the new question over the blank values.
        currentIndex.intValue++
        userAnswer.value = ""
        selectedForMulti.value.clear()
        hasAnswered.value = false
        loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, isCorrect)
    }
}

/**
 * 跳转到上一题
 */
private fun goToPrev(
    currentIndex: MutableIntState,
    isSubmitted: MutableState<Boolean>,
    stateKey: String,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isSubmittingAnswer: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    selectedForMulti: MutableState<MutableSet<String>>,
    practiceType: String,
    questions: MutableState<List<TopicForm>>,
    isCorrect: MutableState<Boolean>
) {
    // Already at the first question: nothing is saved and nothing changes.
    if (currentIndex.intValue <= 0) return
    if (isSubmitted.value) {
        // Must run before the decrement so the answer is stored under the current index.
        saveCurrentState(stateKey, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, correctCount, wrongCount, totalTimeSpent)
    }
    currentIndex.intValue--
    userAnswer.value = ""
    selectedForMulti.value.clear()
    hasAnswered.value = false
    loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, isCorrect)
}

/**
 * 重新开始练习
 */
private fun restartPractice(
    subjectType: Int,
    practiceType: String,
    stateKey: String,
    subjectKey: String,
    catType: String,
    catValue: String,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    selectedForMulti: MutableState<MutableSet<String>>,
    hasAnswered: MutableState<Boolean>,
    isSubmittingAnswer: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    isLoading: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>
) {
    // 清除历史答案
    TopicService.clearPracticeAnswers(subjectType, modeOf(practiceType))

    // 清除该科目的持久化答案状态
    AnswerStateManager.clearAllQuestionStates(stateKey, questions.value.size)

    // 重置进度（使用科目key）
    val progressKey = AnswerStateManager.generatePracticeProgressKey(subjectKey, subjectType)
    // An empty PracticeProgress overwrites the stored counts and time for this subject.
    AnswerStateManager.savePracticeProgress(progressKey, PracticeProgress())

    // 重新加载题目（超过题量上限时随机抽取）
    val loadedQuestions = loadQuestions(practiceType, subjectType, catType, catValue)
    val questionLimit = questionLimitFor(practiceType)
    // A limit of 0 or less means no cap. With a limit of 50 and 120 loaded questions, 50 are
    // picked at random; with 30 loaded, all 30 are kept in order.
    questions.value = if (questionLimit > 0 && loadedQuestions.size > questionLimit) {
        loadedQuestions.shuffled().take(questionLimit)
    } else {
        loadedQuestions
    }
    // The view model receives the same list this screen now uses.
    SubjectViewModel.setCurrentPracticeQuestions(questions.value)
    currentIndex.intValue = 0
    userAnswer.value = ""
    selectedForMulti.value.clear()
    hasAnswered.value = false
    isSubmittingAnswer.value = false
    correctCount.intValue = 0
    wrongCount.intValue = 0
    totalTimeSpent.intValue = 0
    isLoading.value = false

    // 加载第一题状态
    loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, isCorrect)
}

/**
 * 继续上次的练习
 */
private fun continuePractice(
    subjectKey: String,
    subjectType: Int,
    _savedCurrentIndex: MutableIntState,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    isLoading: MutableState<Boolean>,
    practiceType: String,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isSubmittingAnswer: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>
) {
    // 恢复已保存的题目索引（限制在有效范围内）
    currentIndex.intValue = _savedCurrentIndex.intValue.coerceIn(0, questions.value.size - 1)

    // 加载已保存的统计数据
    val progressKey = AnswerStateManager.generatePracticeProgressKey(subjectKey, subjectType)
    // If no progress was stored, the counts and time keep their current values.
    val progress = AnswerStateManager.loadPracticeProgress(progressKey)
    if (progress != null) {
        correctCount.intValue = progress.correctCount
        wrongCount.intValue = progress.wrongCount
        totalTimeSpent.intValue = progress.totalTimeSpent.toInt()
    }

    // Loading is turned off before the current question's state is loaded.
    isLoading.value = false

    // 加载当前题目状态
    loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, isCorrect)
}

/**
 * 注册跳题与重新开始的事件监听，销毁时注销
 */
private fun DisposableEffectScope.registerJumpAndRestart(
    questions: MutableState<List<TopicForm>>,
    isSubmitted: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isSubmittingAnswer: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    selectedForMulti: MutableState<MutableSet<String>>,
    practiceType: String,
    isCorrect: MutableState<Boolean>,
    subjectType: Int,
    subjectKey: String,
    catType: String,
    catValue: String,
    isLoading: MutableState<Boolean>
): DisposableEffectResult {
    // Only an Int payload that is a valid index of the current list causes a jump. Anything else,
    // including null or an out-of-range index, is silently ignored.
    val jumpListener: (Any?) -> Unit = { data ->
        val index = data as? Int
        if (index != null && questions.value.isNotEmpty() && index in questions.value.indices) {
            if (isSubmitted.value) {
                // Saved before the index changes, so the state is stored under the question being
                // left.
                saveCurrentState(stateKey, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, correctCount, wrongCount, totalTimeSpent)
            }
            currentIndex.intValue = index
            userAnswer.value = ""
            selectedForMulti.value.clear()
            hasAnswered.value = false
            loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isSubmittingAnswer, isCorrect)
        }
    }
    // The payload is ignored; any restart event resets the whole practice.
    val restartListener: (Any?) -> Unit = { _ ->
        restartPractice(subjectType, practiceType, stateKey, subjectKey, catType, catValue, questions, currentIndex, userAnswer, selectedForMulti, hasAnswered, isSubmittingAnswer, correctCount, wrongCount, totalTimeSpent, isLoading, isCorrect)
    }
    EventBus.on("jump_to_question", jumpListener)
    EventBus.on("restart_practice", restartListener)
    // The same lambda instances given to on are given to off, so leaving the composition undoes
    // both registrations.
    return onDispose {
        EventBus.off("jump_to_question", jumpListener)
        EventBus.off("restart_practice", restartListener)
    }
}
