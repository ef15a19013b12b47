package com.syritec.adapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.AnswerStateManager
import com.syritec.adapp.service.PracticeProgress
import com.syritec.adapp.service.TopicService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ===== 点击块 =====

private fun prevClick(
    pageIndex: MutableIntState, questions: MutableState<List<TopicForm>>, practiceType: String,
    currentAnswer: MutableState<String>, answered: MutableState<Boolean>,
    showResult: MutableState<Boolean>, correctCount: MutableIntState,
    wrongCount: MutableIntState, doneCount: MutableIntState,
    selected: MutableState<MutableSet<String>>,
    stateKey: String, locked: MutableState<Boolean>, expanded: MutableState<Boolean>,
) {
    goToPrev(pageIndex, questions, practiceType, currentAnswer, answered, showResult,
        correctCount, wrongCount, doneCount, selected, stateKey, locked, expanded)
}

private fun nextClick(
    needAnswer: MutableState<Boolean>, answered: MutableState<Boolean>,
    context: Context, navController: NavController, practiceType: String,
    detailType: Int, stateKey: String,
    pageIndex: MutableIntState, currentAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    correctCount: MutableIntState, wrongCount: MutableIntState,
    doneCount: MutableIntState,
    questionsKey: String, questions: MutableState<List<TopicForm>>,
    locked: MutableState<Boolean>, expanded: MutableState<Boolean>,
    autoAdvance: Boolean,
) {
    // An answer is required only when needAnswer is set; otherwise the user may skip ahead
    // unanswered.
    val noAnswer = needAnswer.value && !answered.value
    if (noAnswer) {
        Toast.makeText(context, "\u8bf7\u5148\u7b54\u9898", Toast.LENGTH_SHORT).show()
        // Returning here leaves page and counters untouched, so the user stays on the current
        // question.
        return
    }
    goToNext(
        navController,
        practiceType,
        detailType,
        needAnswer,
        stateKey,
        pageIndex,
        currentAnswer,
        answered,
        showResult,
        correctCount,
        wrongCount,
        doneCount,
        questionsKey,
        questions,
        locked,
        expanded,
        autoAdvance,
    )
}

private fun sheetClick(scope: CoroutineScope, sheetState: BottomSheetScaffoldState) {
    // expand() suspends, so it must run in a coroutine; this returns before the sheet finishes
    // opening.
    scope.launch { sheetState.bottomSheetState.expand() }
}

private fun clearRecordClick(
    context: Context, detailType: Int,
    practiceType: String, stateKey: String, progressKeyBase: String,
    questions: MutableState<List<TopicForm>>, correctCount: MutableIntState,
    wrongCount: MutableIntState, pageIndex: MutableIntState,
    currentAnswer: MutableState<String>, selected: MutableState<MutableSet<String>>,
    answered: MutableState<Boolean>, showResult: MutableState<Boolean>,
    locked: MutableState<Boolean>,
) {
    // Stored answers are cleared for this detailType in the mode derived from practiceType; other
    // modes keep theirs.
    TopicService.clearPracticeAnswers(detailType, modeOf(practiceType))
    // 重置题目状态
    AnswerStateManager.clearAllQuestionStates(stateKey, questions.value.size)
    val progressKey = AnswerStateManager.generatePracticeProgressKey(progressKeyBase, detailType)
    // Saving a default PracticeProgress replaces the stored progress under this key, so a later
    // resume starts from scratch.
    AnswerStateManager.savePracticeProgress(progressKey, PracticeProgress())
    correctCount.intValue = 0
    wrongCount.intValue = 0
    pageIndex.intValue = 0
    currentAnswer.value = ""
    selected.value.clear()
    answered.value = false
    // 清除题目答案并重置 UI
    questions.value.forEach { it.setAnswer(modeOf(practiceType), "") }
    // 重新赋值以触发重组
    questions.value = questions.value.toList()
    // Runs after the answers are blanked and pageIndex is reset to 0, so it rebuilds the UI state
    // from the emptied first question.
    loadCurrentState(practiceType, questions, pageIndex, currentAnswer, answered, showResult, locked)
    Toast.makeText(context, "\u505a\u9898\u8bb0\u5f55\u5df2\u6e05\u7a7a", Toast.LENGTH_SHORT).show()
}

// ===== LazyColumn 内容块 =====

private fun LazyListScope.lazyColumnContent(
    questions: MutableState<List<TopicForm>>, practiceType: String,
    totalSeconds: Long, elapsedSeconds: Long,
    stateKey: String, correctCount: MutableIntState, wrongCount: MutableIntState,
    pageIndex: MutableIntState, doneCount: MutableIntState,
    locked: MutableState<Boolean>,
    selected: MutableState<MutableSet<String>>, answered: MutableState<Boolean>,
    showResult: MutableState<Boolean>, needAnswer: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
) {
    // 题目下标按 6 个一组分块
    val questionBlocks: List<List<Int>> = questions.value.indices.chunked(6)
    // Each item is a block of up to six question indices. For example, 14 questions give [0..5],
    // [6..11] and [12, 13]; an empty list renders no items.
    items(questionBlocks) { block: List<Int> ->
        questionBlock(
            block, practiceType, totalSeconds, elapsedSeconds,
            stateKey, correctCount, wrongCount, pageIndex, doneCount,
            questions, locked, selected, answered, showResult, needAnswer,
            expanded,
        )
    }
}
