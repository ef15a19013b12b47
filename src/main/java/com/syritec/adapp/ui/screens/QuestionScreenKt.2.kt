package com.syritec.adapp.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.AnswerState
import com.syritec.adapp.service.AnswerStateManager
import com.syritec.adapp.service.PracticeProgress
import com.syritec.adapp.service.PracticeProgressStats
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.util.EventBus
import com.syritec.adapp.util.StudyPlanStore
import com.syritec.adapp.viewmodel.SubjectViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// State accessors and setters of the question screen, the loading and saving of the
// current question's state and progress, and the answer submission flow that moves
// on to the next question after a delay.

internal fun questionsOf(state: MutableState<List<TopicForm>>): List<TopicForm> = state.value

private fun isLoadingOf(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun newCurrentIndexState(): MutableIntState = mutableIntStateOf(0)

internal fun currentIndexOf(state: MutableIntState): Int = state.intValue

internal fun newCorrectCountState(): MutableIntState = mutableIntStateOf(0)

private fun correctCountOf(state: MutableIntState): Int = state.intValue

internal fun newWrongCountState(): MutableIntState = mutableIntStateOf(0)

private fun wrongCountOf(state: MutableIntState): Int = state.intValue

internal fun newElapsedSecondsState(): MutableIntState = mutableIntStateOf(0)

private fun elapsedSecondsOf(state: MutableIntState): Int = state.intValue

internal fun newTimerPausedState(): MutableState<Boolean> = mutableStateOf(false)

private fun isTimerPausedOf(state: MutableState<Boolean>): Boolean = state.value

private fun setTimerPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedAnswerOf(state: MutableState<String>): String = state.value

private fun showResultOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowResult(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCorrectOf(state: MutableState<Boolean>): Boolean = state.value

private fun setIsCorrect(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun multiSelectedOf(state: MutableState<MutableSet<String>>): MutableSet<String> = state.value

internal fun answerModeOf(state: MutableState<Boolean>): Boolean = state.value

private fun setAnswerMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showAnswerSheetOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowAnswerSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun collectedOf(state: MutableState<Boolean>): Boolean = state.value

private fun setCollected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showSettingsOf(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSettings(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun sheetPageOf(state: MutableIntState): Int = state.intValue

private fun showFinishDialogOf(state: MutableState<Boolean>): Boolean = state.value

private fun setShowFinishDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun autoNextOf(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoNext(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun fontSizeOf(state: MutableState<Int>): Int = state.value

private fun setFontSize(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun noteTextOf(state: MutableState<String>): String = state.value

internal fun loadCurrentState(
    practiceType: String,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    collected: MutableState<Boolean>
) {
    // An empty list leaves every state untouched. Otherwise currentIndex must lie within the list.
    if (questionsOf(questions).isEmpty()) return
    val q = questionsOf(questions)[currentIndexOf(currentIndex)]
    val v = q.getAnswer(modeOf(practiceType))
    // A non-empty stored answer for this mode means the question was already answered, so the
    // result is shown and correctness is recomputed from that answer.
    if (v.length > 0) {
        setSelectedAnswer(selectedAnswer, v)
        setShowResult(showResult, true)
        setIsCorrect(isCorrect, q.isCorrectAnswer(v))
    } else {
        setSelectedAnswer(selectedAnswer, "")
        setShowResult(showResult, false)
    }
    // Collected is true only when isCollect equals 1.
    setCollected(collected, q.isCollect == 1)
}

internal fun saveCurrentState(
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState
) {
    AnswerStateManager.saveAnswerState(stateKey, AnswerState(
        currentIndexOf(currentIndex),
        selectedAnswerOf(selectedAnswer),
        showResultOf(showResult),
        showResultOf(showResult),
        isCorrectOf(isCorrect),
        correctCountOf(correctCount),
        wrongCountOf(wrongCount),
        elapsedSecondsOf(elapsedSeconds)
    ))
}

private fun saveProgress(
    progressKey: String,
    subjectType: Int,
    practiceType: String,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    questions: MutableState<List<TopicForm>>
) {
    // Progress is stored under a key derived from progressKey and subjectType, not under
    // progressKey itself.
    val pk = AnswerStateManager.generatePracticeProgressKey(progressKey, subjectType)
    // Answered is the sum of both counters, and accuracy is an integer percent rounded down. For
    // example, 7 correct out of 9 answered gives 700 / 9 = 77, and zero answered gives 0 instead
    // of dividing by zero.
    val answered = correctCountOf(correctCount) + wrongCountOf(wrongCount)
    AnswerStateManager.savePracticeProgress(pk, PracticeProgress(
        correctCount = correctCountOf(correctCount),
        wrongCount = wrongCountOf(wrongCount),
        stats = PracticeProgressStats(
            questionsOf(questions).size,
            answered,
            correctCountOf(correctCount),
            wrongCountOf(wrongCount),
            if (answered > 0) correctCountOf(correctCount) * 100 / answered else 0
        )
    ))
    // Listeners receive the subject, the practice type and the answered count after every save.
    EventBus.emit("practice_progress_updated", mapOf(
        "subjectType" to subjectType,
        "practiceType" to practiceType,
        "answeredCount" to answered
    ))
}

private fun submitAnswer(
    practiceType: String,
    subjectType: Int,
    scope: CoroutineScope,
    selectedAnswer: MutableState<String>,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    isCorrect: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    stateKey: String,
    elapsedSeconds: MutableIntState,
    progressKey: String,
    autoNext: MutableState<Boolean>,
    answerMode: MutableState<Boolean>,
    multiSelected: MutableState<MutableSet<String>>,
    collected: MutableState<Boolean>
) {
    // Nothing is submitted without a selection or when the list is empty.
    if (selectedAnswerOf(selectedAnswer).length == 0) return
    if (questionsOf(questions).isEmpty()) return
    val q = questionsOf(questions)[currentIndexOf(currentIndex)]
    val correct = q.isCorrectAnswer(selectedAnswerOf(selectedAnswer))
    setIsCorrect(isCorrect, correct)
    setShowResult(showResult, true)
    if (correct) setCorrectCount(correctCount, correctCountOf(correctCount) + 1)
    else setWrongCount(wrongCount, wrongCountOf(wrongCount) + 1)

    TopicService.submitAnswer(q.id, modeOf(practiceType), selectedAnswerOf(selectedAnswer))

    StudyPlanStore.bumpToday()

    // Storing the answer on the question under this mode is what later lets loadCurrentState show
    // it as answered.
    q.setAnswer(modeOf(practiceType), selectedAnswerOf(selectedAnswer))

    // Only secrecy practice also records per-question stats in the view model.
    if (practiceType == "secrecy") {
        SubjectViewModel.updateSecrecyStats(subjectType, q.id, selectedAnswerOf(selectedAnswer), correct)
    }

    // Both saves run after a counter is bumped, so the stored state and progress include this
    // answer.
    saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
    saveProgress(progressKey, subjectType, practiceType, correctCount, wrongCount, questions)

    if (correct && autoNextOf(autoNext)) {
        // Auto-advance stops at the last question, so the index never goes past the end of the
        // list.
        if (currentIndexOf(currentIndex) < questionsOf(questions).size - 1) {
            scope.launch {
                // The half-second pause keeps the correct result on screen before moving to the
                // next question.
                delay(500)
                // In answer mode the state is saved once more before the index moves, so the
                // stored entry still holds the question just answered.
                if (answerModeOf(answerMode)) {
                    saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect,
                        correctCount, wrongCount, elapsedSeconds)
                }
                setCurrentIndex(currentIndex, currentIndexOf(currentIndex) + 1)
                setSelectedAnswer(selectedAnswer, "")
                // The selection set is cleared in place; the state keeps the same set object.
                multiSelectedOf(multiSelected).clear()
                setShowResult(showResult, false)
                // Reloading restores any answer already stored on the next question, so one
                // answered earlier shows its result instead of a blank state.
                loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
            }
        }
    }
}
