package com.syritec.adapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.viewmodel.SubjectViewModel
import kotlinx.coroutines.CoroutineScope

// 切换题目的收藏状态并提示结果
fun onCollectClick(question: TopicForm, context: Context, collectStored: MutableState<Boolean>) {
    // The toggle returns the new state, and both the screen state and the question model take it.
    // The model stores it as 1 or 0.
    val collected = SubjectViewModel.toggleCollectStatus(question.id)
    collectStored.value = collected
    question.collect = if (collected) 1 else 0
    Toast.makeText(context, if (collected) "收藏成功" else "取消收藏", Toast.LENGTH_SHORT).show()
}

// 选项点击：多选题切换选中项并按顺序拼接答案，单选题直接作为答案
fun onOptionClick(
    multipleChoice: Boolean,
    option: String,
    answerActive: MutableState<Boolean>,
    answerSubmitted: MutableState<Boolean>,
    selectedOptions: MutableState<MutableSet<String>>,
    answerInput: MutableState<String>
) {
    // Clicks count only while answering is active and before submission, so a submitted answer
    // cannot be changed.
    if (answerActive.value && !answerSubmitted.value) {
        if (multipleChoice) {
            if (selectedOptions.value.contains(option)) {
                // Clicking a selected option again deselects it. If every option is removed, the
                // answer becomes an empty string and submitting is then blocked.
                selectedOptions.value.remove(option)
            } else {
                selectedOptions.value.add(option)
            }
            // The answer is rebuilt from the sorted set, so click order does not matter. Picking C
            // and then A gives "A,C", the same as picking A and then C.
            answerInput.value = selectedOptions.value.sorted().joinToString(",")
        } else {
            // A single-choice click replaces any earlier answer instead of adding to it.
            answerInput.value = option
        }
    }
}

// 已填写答案时才提交
fun onSubmitClick(
    answerInput: MutableState<String>,
    questionId: String,
    index: Int,
    scope: CoroutineScope,
    answerSubmitted: MutableState<Boolean>,
    correctCount: MutableIntState,
    showFeedback: MutableState<Boolean>,
    questions: MutableState<List<TopicForm>>,
    submittedCount: MutableIntState,
    wrongCount: MutableIntState,
    subjectName: String,
    currentIndex: MutableIntState,
    keyword: String,
    selectedOptions: MutableState<MutableSet<String>>,
    answerActive: MutableState<Boolean>,
    collectStored: MutableState<Boolean>,
    showSummary: MutableState<Boolean>
) {
    // An empty answer makes the click do nothing, with no message and no state change.
    if (answerInput.value.isNotEmpty()) {
        submitAnswer(
            questionId,
            index,
            scope,
            answerInput,
            answerSubmitted,
            correctCount,
            showFeedback,
            questions,
            submittedCount,
            wrongCount,
            subjectName,
            currentIndex,
            keyword,
            selectedOptions,
            answerActive,
            collectStored,
            showSummary
        )
    }
}

@Composable
fun RestoreMessage(savedIndex: MutableIntState) {
    // The saved index starts at zero, so 1 is added for display. A saved index of 4 reads as
    // question 5.
    Text("检测到您上次练习到第" + (savedIndex.intValue + 1) + "题，是否继续上次的练习？")
}

// 创建继续按钮的点击
@Composable
fun RestoreContinueButton(correctCount: MutableIntState, subjectName: String, questionIndex: Int, submittedCount: MutableIntState, wrongCount: MutableIntState, savedIndex: MutableIntState, keyword: String, currentIndex: MutableIntState, questions: MutableState<List<TopicForm>>, answerInput: MutableState<String>, answerSubmitted: MutableState<Boolean>, selectedOptions: MutableState<MutableSet<String>>, answerActive: MutableState<Boolean>, restoreVisible: MutableState<Boolean>) {
    // The lambda is rebuilt only when one of these keys changes. The other state holders are
    // captured from the composition that created it, so a replaced holder is not picked up until a
    // key changes.
    val onRestore = remember(correctCount, subjectName, questionIndex, submittedCount, wrongCount, savedIndex, keyword) { {
        continueOnClick(subjectName, questionIndex, currentIndex, questions, correctCount, submittedCount, wrongCount, savedIndex, answerInput, keyword, answerSubmitted, selectedOptions, answerActive, restoreVisible)
    } }
    TextButton(onClick = onRestore) {  }
}

// 继续按钮的点击事件处理
fun continueOnClick(
    subjectName: String,
    questionIndex: Int,
    currentIndex: MutableIntState,
    questions: MutableState<List<TopicForm>>,
    correctCount: MutableIntState,
    submittedCount: MutableIntState,
    wrongCount: MutableIntState,
    savedIndex: MutableIntState,
    answerInput: MutableState<String>,
    keyword: String,
    answerSubmitted: MutableState<Boolean>,
    selectedOptions: MutableState<MutableSet<String>>,
    answerActive: MutableState<Boolean>,
    restoreVisible: MutableState<Boolean>
) {
    continuePractice(subjectName, questionIndex, currentIndex, questions, correctCount, submittedCount, wrongCount, savedIndex, answerInput, keyword, answerSubmitted, selectedOptions, answerActive, restoreVisible)
}

// 创建重刷按钮的点击
@Composable
fun RestartButton(startIndex: Int, subjectName: String, keyword: String, chapterName: String, sectionName: String, questionType: String, currentIndex: MutableIntState, correctCount: MutableIntState, submittedCount: MutableIntState, wrongCount: MutableIntState, questions: MutableState<List<TopicForm>>, answerInput: MutableState<String>, answerSubmitted: MutableState<Boolean>, selectedOptions: MutableState<MutableSet<String>>, answerActive: MutableState<Boolean>, showFeedback: MutableState<Boolean>, restoreVisible: MutableState<Boolean>) {
    // As with the continue button, only these keys rebuild the lambda. The remaining holders stay
    // the ones captured when it was first remembered.
    val onRestart = remember(startIndex, subjectName, keyword, chapterName, sectionName, questionType, currentIndex, correctCount, submittedCount, wrongCount) { {
        restartOnClick(
            startIndex,
            subjectName,
            keyword,
            chapterName,
            sectionName,
            questionType,
            questions,
            currentIndex,
            answerInput,
            answerSubmitted,
            selectedOptions,
            answerActive,
            correctCount,
            submittedCount,
            wrongCount,
            showFeedback,
            restoreVisible
        )
    } }
    TextButton(onClick = onRestart) {  }
}

// 重刷按钮的点击事件处理
fun restartOnClick(
    startIndex: Int,
    subjectName: String,
    keyword: String,
    chapterName: String,
    sectionName: String,
    questionType: String,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    answerInput: MutableState<String>,
    answerSubmitted: MutableState<Boolean>,
    selectedOptions: MutableState<MutableSet<String>>,
    answerActive: MutableState<Boolean>,
    correctCount: MutableIntState,
    submittedCount: MutableIntState,
    wrongCount: MutableIntState,
    showFeedback: MutableState<Boolean>,
    restoreVisible: MutableState<Boolean>
) {
    restartPractice(startIndex, subjectName, keyword, chapterName, sectionName, questionType, questions, currentIndex, answerInput, answerSubmitted, selectedOptions, answerActive, correctCount, submittedCount, wrongCount, showFeedback, restoreVisible)
}

fun dismissRestorePrompt(restoreVisible: MutableState<Boolean>) {
    restoreVisible.value = false
}

fun dismissQuestionList(questionListVisible: MutableState<Boolean>) {
    questionListVisible.value = false
}

@Composable
fun PracticeList(subjectName: String, keyword: String, currentIndex: MutableIntState, correctCount: MutableIntState, submittedCount: MutableIntState, wrongCount: MutableIntState, highlightColor: Color, questions: MutableState<List<TopicForm>>, answerInput: MutableState<String>, answerSubmitted: MutableState<Boolean>, selectedOptions: MutableState<MutableSet<String>>, answerActive: MutableState<Boolean>, showFeedback: MutableState<Boolean>, collectStored: MutableState<Boolean>, questionListVisible: MutableState<Boolean>) {
    // The list is capped at 400dp and scrolls within that height.
    LazyColumn(modifier = Modifier.height(400.dp), content = { buildPracticeItems(questions, subjectName, keyword, currentIndex, correctCount, submittedCount, wrongCount, answerInput, answerSubmitted, selectedOptions, answerActive, showFeedback, collectStored, questionListVisible, highlightColor) })
}

// 为每道题目创建一个列表项
fun LazyListScope.buildPracticeItems(
    questions: MutableState<List<TopicForm>>,
    subjectName: String,
    keyword: String,
    currentIndex: MutableIntState,
    correctCount: MutableIntState,
    submittedCount: MutableIntState,
    wrongCount: MutableIntState,
    answerInput: MutableState<String>,
    answerSubmitted: MutableState<Boolean>,
    selectedOptions: MutableState<MutableSet<String>>,
    answerActive: MutableState<Boolean>,
    showFeedback: MutableState<Boolean>,
    collectStored: MutableState<Boolean>,
    questionListVisible: MutableState<Boolean>,
    highlightColor: Color
) {
    // 获取问题列表中的索引 (0 索引题实例，1 索引题实例，2 索引题实例...)
    val questionIndices = questions.value.indices.toList()
    // Each item gets a position, not a question. The item reads the question from the shared list
    // when it is composed.
    items(questionIndices) { index ->
        PracticeItem(
            index,
            subjectName,
            keyword,
            currentIndex,
            correctCount,
            submittedCount,
            wrongCount,
            questions,
            answerInput,
            answerSubmitted,
            selectedOptions,
            answerActive,
            showFeedback,
            collectStored,
            questionListVisible,
            highlightColor
        )
    }
}

@Composable
fun QuestionListCloseButton(questionListVisible: MutableState<Boolean>) {
    // There are no keys, so the lambda keeps the first visibility holder for as long as this
    // button stays in the composition.
    val onDismissClick = remember { { dismissQuestionList(questionListVisible) } }
    TextButton(onClick = onDismissClick) {  }
}

fun onSummaryDismiss(showSummary: MutableState<Boolean>) {
    showSummary.value = false
}
