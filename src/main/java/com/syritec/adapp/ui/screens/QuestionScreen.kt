/*
 * Runs one practice session as a Compose screen: it loads a practice type's question list, shows
 * one question with its options, checks submitted answers, counts right and wrong answers and
 * elapsed seconds, and ends on a result route. QuestionScreen creates the state holders and passes
 * the holders themselves to top-level helpers, so the question item, the bottom sheet, the grid
 * cells and the event listeners share one set of state. Moving between questions keeps one order:
 * save the snapshot in answer mode, change currentIndex, clear the pick, then rebuild the display
 * with loadCurrentState. Answers and progress persist through TopicService, the question objects
 * and AnswerStateManager, and display settings through Prefs.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.syritec.adapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.syritec.adapp.R
import com.syritec.adapp.data.model.PracticeMode
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.AnswerState
import com.syritec.adapp.service.AnswerStateManager
import com.syritec.adapp.service.PracticeProgress
import com.syritec.adapp.service.PracticeProgressStats
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.ui.theme.Divider
import com.syritec.adapp.ui.theme.Error
import com.syritec.adapp.ui.theme.GradientEnd
import com.syritec.adapp.ui.theme.GradientStart
import com.syritec.adapp.ui.theme.PageBackground
import com.syritec.adapp.ui.theme.Primary
import com.syritec.adapp.ui.theme.Success
import com.syritec.adapp.ui.theme.TextHint
import com.syritec.adapp.ui.theme.TextPrimary
import com.syritec.adapp.ui.theme.TextSecondary
import com.syritec.adapp.util.EventBus
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.ui.navigation.Routes
import com.syritec.adapp.util.StudyPlanStore
import com.syritec.adapp.viewmodel.SubjectViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 退出练习并跳转到练习结果页
 */
private fun exitToResult(
    nav: NavController,
    practiceType: String,
    subjectType: Int,
    questions: MutableState<List<TopicForm>>,
    answerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    subjectKey: String
) {
    // An empty list leaves by popping the back stack. Neither saveCurrentState nor saveProgress
    // runs, and no result route is built for zero questions.
    if (questions.value.isEmpty()) {
        nav.popBackStack()
        return
    }

    // 保存当前答案
    if (answerMode.value) {
        // Only answer mode writes the per-question snapshot. In recite mode the last saved
        // snapshot stays as it was.
        saveCurrentState(stateKey, currentIndex, userAnswer, hasAnswered, isCorrect, correctCount, wrongCount, totalTimeSpent)
    }

    // 保存进度
    saveProgress(subjectKey, subjectType, practiceType, correctCount, wrongCount, questions, totalTimeSpent)

    // 使用实时统计进行跳转
    nav.navigate("practice_result/$practiceType/$subjectType/${questions.value.size}/${correctCount.intValue}/${wrongCount.intValue}/${totalTimeSpent.intValue}") {
        // The result route carries the counts in its path. For example,
        // practice_result/order/1/20/7/3/245 means 20 questions, 7 right, 3 wrong and 245 seconds.
        // popUpTo with inclusive removes the question screen from the back stack, so back from the
        // result page does not return to this practice.
        popUpTo(Routes.QUESTION) { inclusive = true }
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
    answerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    subjectKey: String
) {
    // The decision uses the live counters, and continuePractice fills those from saved progress. A
    // restored session with 4 right and 1 wrong therefore leaves through the result page even if
    // nothing was answered since. Only 0 + 0 pops straight back.
    if (correctCount.intValue + wrongCount.intValue == 0) {
        // 没有答题记录，直接返回
        nav.popBackStack()
    } else {
        // 有答题记录，保存并跳转到结果页
        exitToResult(
            nav, practiceType, subjectType, questions, answerMode, stateKey,
            currentIndex, userAnswer, hasAnswered, isCorrect,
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
    answerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    subjectKey: String,
    questions: MutableState<List<TopicForm>>,
    selectedForMulti: MutableState<MutableSet<String>>,
    collected: MutableState<Boolean>,
    isLastQuestion: Boolean
) {
    // 保存当前答案
    if (answerMode.value) {
        // The snapshot is written before the index changes, so it records the question being left,
        // not the next one.
        saveCurrentState(stateKey, currentIndex, userAnswer, hasAnswered, isCorrect, correctCount, wrongCount, totalTimeSpent)
    }

    // On the last question, outside answer mode the user stays on this screen; nothing is saved
    // and there is no navigation.
    if (isLastQuestion) {
        // When nextClick leads here in answer mode, it has already checked that the result is
        // shown. The last question is therefore answered before progress is saved and the result
        // route opens with the final counts.
        if (answerMode.value) {
            // 保存进度
            saveProgress(subjectKey, subjectType, practiceType, correctCount, wrongCount, questions, totalTimeSpent)

            // 使用实时统计进行跳转
            nav.navigate("practice_result/$practiceType/$subjectType/${questions.value.size}/${correctCount.intValue}/${wrongCount.intValue}/${totalTimeSpent.intValue}") {
                popUpTo(Routes.QUESTION) { inclusive = true }
            }
        }
    } else {
        // The index moves first so that loadCurrentState reads the next question. The multi-choice
        // set is cleared in place, which Compose does not observe by itself; the screen updates
        // through the userAnswer and hasAnswered writes.
        currentIndex.intValue++
        userAnswer.value = ""
        selectedForMulti.value.clear()
        hasAnswered.value = false
        // loadCurrentState may set userAnswer and hasAnswered straight back. A question that
        // already stores an answer in this mode opens with that answer shown as submitted.
        loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isCorrect, collected)
    }
}

/**
 * 跳转到上一题
 */
private fun goToPrev(
    currentIndex: MutableIntState,
    answerMode: MutableState<Boolean>,
    stateKey: String,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    selectedForMulti: MutableState<MutableSet<String>>,
    practiceType: String,
    questions: MutableState<List<TopicForm>>,
    collected: MutableState<Boolean>
) {
    // At the first question a tap on previous does nothing, not even the save.
    if (currentIndex.intValue <= 0) return
    if (answerMode.value) {
        saveCurrentState(stateKey, currentIndex, userAnswer, hasAnswered, isCorrect, correctCount, wrongCount, totalTimeSpent)
    }
    // This follows the same save, move, clear and reload order as goToNext, one step back. A
    // previous question answered earlier reopens showing its stored answer.
    currentIndex.intValue--
    userAnswer.value = ""
    selectedForMulti.value.clear()
    hasAnswered.value = false
    loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isCorrect, collected)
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
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    isLoading: MutableState<Boolean>,
    collected: MutableState<Boolean>
) {
    // 清除历史答案
    TopicService.clearPracticeAnswers(subjectType, modeOf(practiceType))

    // 清除该科目的持久化答案状态
    AnswerStateManager.clearAllQuestionStates(stateKey, questions.value.size)

    // 重置进度（使用科目key）
    val progressKey = AnswerStateManager.generatePracticeProgressKey(subjectKey, subjectType)
    // Saved progress for this subject key is overwritten with an empty PracticeProgress.
    // clearAllQuestionStates above receives the size of the list still held in questions, because
    // the new list is only assigned below.
    AnswerStateManager.savePracticeProgress(progressKey, PracticeProgress())

    // 重新加载题目（超过题量上限时随机抽取）
    val loadedQuestions = loadQuestions(practiceType, subjectType, catType, catValue)
    // questionLimitFor returns -1 for order and category, which fails the > 0 test, so those types
    // keep every loaded question. For example, high with 450 loaded is shuffled and cut to 300.
    // Unlike the first load, answered questions are not put first here.
    val questionLimit = questionLimitFor(practiceType)
    questions.value = if (questionLimit > 0 && loadedQuestions.size > questionLimit) {
        loadedQuestions.shuffled().take(questionLimit)
    } else {
        loadedQuestions
    }
    // The new list is stored in SubjectViewModel. A recreated screen then reuses it in the
    // initialized branch of the first LaunchedEffect instead of drawing a different random set.
    SubjectViewModel.setCurrentPracticeQuestions(questions.value)
    // Every counter, the timer and the answer flags go back to zero. exitOrFinish will therefore
    // pop straight back until something is answered again.
    currentIndex.intValue = 0
    userAnswer.value = ""
    selectedForMulti.value.clear()
    hasAnswered.value = false
    isCorrect.value = false
    correctCount.intValue = 0
    wrongCount.intValue = 0
    totalTimeSpent.intValue = 0
    isLoading.value = false

    // 加载第一题状态
    loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isCorrect, collected)
}

/**
 * 继续上次的练习
 */
private fun continuePractice(
    subjectKey: String,
    subjectType: Int,
    savedCurrentIndex: MutableIntState,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    isLoading: MutableState<Boolean>,
    practiceType: String,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    collected: MutableState<Boolean>
) {
    // 恢复已保存的题目索引（限制在有效范围内）
    currentIndex.intValue = savedCurrentIndex.intValue.coerceIn(0, questions.value.size - 1)

    // 加载已保存的统计数据
    val progressKey = AnswerStateManager.generatePracticeProgressKey(subjectKey, subjectType)
    // The index above is clamped into the list: with 20 questions, a saved 25 becomes 19. With an
    // empty list coerceIn would throw, since 0..-1 is no valid range; QuestionScreen opens its
    // continue dialog only when the list has questions. When no progress is stored, the counters
    // keep their current values.
    val progress = AnswerStateManager.loadPracticeProgress(progressKey)
    if (progress != null) {
        correctCount.intValue = progress.correctCount
        wrongCount.intValue = progress.wrongCount
        // The stored time is a Long, and toInt narrows it for the Int timer. The timer then keeps
        // counting up from the restored seconds.
        totalTimeSpent.intValue = progress.totalTimeSpent.toInt()
    }

    isLoading.value = false

    // 加载当前题目状态
    loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isCorrect, collected)
}

/**
 * 注册跳题与重新开始的事件监听，销毁时注销
 */
private fun DisposableEffectScope.registerJumpAndRestart(
    questions: MutableState<List<TopicForm>>,
    answerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    userAnswer: MutableState<String>,
    hasAnswered: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    selectedForMulti: MutableState<MutableSet<String>>,
    practiceType: String,
    collected: MutableState<Boolean>,
    subjectType: Int,
    subjectKey: String,
    catType: String,
    catValue: String,
    isLoading: MutableState<Boolean>
): DisposableEffectResult {
    // The payload must be an Int inside the current list. A null, a non-Int, or an index such as
    // 12 in a 10-question list is ignored. With 10 questions, index 5 saves the current snapshot
    // in answer mode, moves to the sixth question and reloads its stored answer.
    val jumpListener: (Any?) -> Unit = { data ->
        val index = data as? Int
        if (index != null && questions.value.isNotEmpty() && index in questions.value.indices) {
            if (answerMode.value) {
                saveCurrentState(stateKey, currentIndex, userAnswer, hasAnswered, isCorrect, correctCount, wrongCount, totalTimeSpent)
            }
            currentIndex.intValue = index
            userAnswer.value = ""
            selectedForMulti.value.clear()
            hasAnswered.value = false
            loadCurrentState(practiceType, questions, currentIndex, userAnswer, hasAnswered, isCorrect, collected)
        }
    }
    // The payload is ignored. Any restart_practice event resets this practice with the keys and
    // category values captured when the effect started.
    val restartListener: (Any?) -> Unit = { _ ->
        restartPractice(subjectType, practiceType, stateKey, subjectKey, catType, catValue, questions, currentIndex, userAnswer, selectedForMulti, hasAnswered, isCorrect, correctCount, wrongCount, totalTimeSpent, isLoading, collected)
    }
    // The listeners capture the remembered state holders. These stay the same objects for the
    // screen's life, so events update the live screen.
    EventBus.on("jump_to_question", jumpListener)
    EventBus.on("restart_practice", restartListener)
    // onDispose removes the same lambda instances that were registered, so the listeners stop when
    // the screen leaves composition.
    return onDispose {
        EventBus.off("jump_to_question", jumpListener)
        EventBus.off("restart_practice", restartListener)
    }
}

/**
 * This is the entry composable for a practice. practiceType picks the question source, the limit,
 * the stored-answer mode and the title. catType and catValue matter only for the category type,
 * and a non-empty catTitle replaces the title from titleOf.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuestionScreen(
    navController: NavController,
    practiceType: String,
    subjectType: Int,
    catType: String = "",
    catValue: String = "",
    catTitle: String = ""
) {
    // The context is used for the toasts shown by the collect, next and clear-record handlers.
    val context = LocalContext.current
    // This scope outlives single clicks. It expands the bottom sheet and runs the delayed
    // auto-advance after a correct answer.
    val scope = rememberCoroutineScope()

    // The helpers below take the state holders themselves, so each is held as a value; a `by`
    // delegate stays where this body still reads or writes the state by name.
    val questionsState = remember { mutableStateOf<List<TopicForm>>(emptyList()) }
    // The question list, the loading flag and the answer flags use remember, so they are lost when
    // the activity is recreated. currentIndex, the counters, the timer and initialized use
    // rememberSaveable and survive. The first LaunchedEffect relies on that split to rebuild the
    // list and reload the current question.
    var questions by questionsState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val currentIndexState = rememberSaveable { mutableIntStateOf(0) }
    var currentIndex by currentIndexState
    // The counters hold the answers submitted in this session plus any restored by
    // continuePractice. saveProgress writes them out under the subject key.
    val correctCountState = rememberSaveable { mutableIntStateOf(0) }
    val wrongCountState = rememberSaveable { mutableIntStateOf(0) }
    val elapsedSecondsState = rememberSaveable { mutableIntStateOf(0) }
    var elapsedSeconds by elapsedSecondsState
    // Because initialized survives recreation, a recreated screen skips both the continue dialog
    // and the fresh draw.
    var initialized by rememberSaveable { mutableStateOf(false) }
    // This holds the picked option keys joined by commas, sorted for multiple choice, for example
    // "A,C". An empty string means nothing is picked, which greys the confirm button.
    val selectedAnswerState = remember { mutableStateOf("") }
    // This becomes true once the current answer is revealed, either by submitting or because
    // loadCurrentState found a stored answer. It hides the confirm button and locks the options.
    val showResultState = remember { mutableStateOf(false) }
    val isCorrectState = remember { mutableStateOf(false) }
    // The keys picked so far in a multiple-choice question
    val multiSelectedState = remember { mutableStateOf<MutableSet<String>>(mutableSetOf()) }
    // true = 答题 (answer and confirm), false = 背题 (answers and explanation shown)
    val answerModeState = remember { mutableStateOf(true) }
    // answerModeState is not saveable, so a recreated screen comes back in answer mode.
    val answerMode by answerModeState
    var showAnswerSheet by remember { mutableStateOf(false) }
    val collectedState = remember { mutableStateOf(false) }
    var showContinueDialog by remember { mutableStateOf(false) }
    // This is the saved index offered by the continue dialog. It is zero-based, and the dialog
    // text adds one.
    val pendingContinueIndexState = remember { mutableIntStateOf(0) }
    var pendingContinueIndex by pendingContinueIndexState
    val showSettingsState = remember { mutableStateOf(false) }
    val showSettings by showSettingsState
    // The three settings are read from Prefs once, on first composition. The settings sheet writes
    // both these holders and Prefs, so later screens start with the new values.
    val autoNextState = remember { mutableStateOf(Prefs.getBoolean("setting_auto_next", false)) }
    // 50 is the middle of the slider's 0 to 100 range.
    val fontScaleState = remember { mutableStateOf(Prefs.getInt("setting_font_scale", 50)) }
    val themeState = remember { mutableStateOf(Prefs.getString("setting_theme", "standard")) }
    val theme by themeState

    // Any stored theme name other than night or eye falls back to the standard colours.
    val isNight = theme == "night"
    val isEye = theme == "eye"
    val pageBackground = when {
        isNight -> Color(0xFF1C1C1E)
        isEye -> Color(0xFFF8F4E3)
        else -> PageBackground
    }
    val cardBackground = when {
        isNight -> Color(0xFF2C2C2E)
        isEye -> Color(0xFFFFFDF3)
        else -> Color.White
    }
    val optionBackground = when {
        isNight -> Color(0xFF3A3A3C)
        isEye -> Color(0xFFF0EBD8)
        else -> Color(0xFFF7F8FA)
    }
    // Only the night theme changes the text, hint, divider and chip colours. The eye theme changes
    // backgrounds only.
    val textPrimary = if (isNight) Color(0xFFE5E5EA) else TextPrimary
    val textSecondary = if (isNight) Color(0xFF9A9AA0) else TextSecondary
    val textHint = if (isNight) Color(0xFF8E8E93) else TextHint
    val dividerColor = if (isNight) Color(0xFF3A3A3C) else Divider
    val chipBackground = if (isNight) Color(0xFF3A3A3C) else Color(0xFFF0F0F0)

    val sheetState = rememberBottomSheetScaffoldState()

    // Category practices get one key per category value, for example category/3. Every other type
    // shares one key per practiceType, so two category lists keep separate saved positions.
    val stateKeyFull = if (practiceType == "category") {
        "$practiceType/$catValue"
    } else practiceType
    // The per-question snapshot key is built from stateKeyFull together with subjectType.
    val stateKeyGen = AnswerStateManager.generatePracticeStateKey(stateKeyFull, subjectType)
    // The progress counters are kept per stateKeyFull too, next to the saved index.
    val subjectKey = stateKeyFull

    // System back goes through exitOrFinish, which pops at once when nothing was answered. The
    // back icon in the top bar calls exitToResult directly instead.
    BackHandler {
        exitOrFinish(
            navController, practiceType, subjectType, questionsState, answerModeState, stateKeyGen,
            currentIndexState, selectedAnswerState, showResultState, isCorrectState,
            correctCountState, wrongCountState, elapsedSecondsState, subjectKey
        )
    }

    // Load data first
    LaunchedEffect(Unit) {
        // initialized is true here only on a later run, such as after recreation, when the list
        // was lost along with the plain remember state.
        if (initialized) {
            // Recreated screen: reuse the question list of the running practice
            if (SubjectViewModel.currentPracticeQuestions.isNotEmpty()) {
                questions = SubjectViewModel.currentPracticeQuestions
            } else {
                // If the view model holds no list, a new one is drawn with a plain shuffle and
                // stored for the next recreation.
                val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
                val limit = questionLimitFor(practiceType)
                questions = if (limit > 0 && loaded.size > limit) {
                    loaded.shuffled().take(limit)
                } else {
                    loaded
                }
                SubjectViewModel.currentPracticeQuestions = questions
            }
            loading = false
            // The saved currentIndex is kept, and only the current question's display is rebuilt.
            // No continue dialog appears on this path.
            loadCurrentState(practiceType, questionsState, currentIndexState, selectedAnswerState, showResultState, isCorrectState, collectedState)
            return@LaunchedEffect
        }
        // initialized is set first, so any later run of this effect with saved state takes the
        // branch above.
        initialized = true
        val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
        val limit = questionLimitFor(practiceType)
        // Questions that already have an answer come first; the rest are shuffled behind them
        questions = if (limit > 0 && loaded.size > limit) {
            // Example with a limit of 100, 150 loaded and 30 already answered in this mode: the 30
            // answered keep their order, then 70 of the other 120 are drawn at random, giving 100.
            // If more than 100 are answered, only the first 100 answered are kept.
            val mode = modeOf(practiceType)
            val answered = loaded.filter { it.getAnswer(mode).isNotEmpty() }
            val unanswered = loaded.filter { it.getAnswer(mode).isEmpty() }
            val pool = answered + unanswered.shuffled()
            pool.take(limit)
        } else {
            loaded
        }
        SubjectViewModel.currentPracticeQuestions = questions
        loading = false
        // Check if we have saved answer state to continue
        if (questions.isNotEmpty()) {
            // The dialog opens only for a saved index above zero and inside the new list. With 40
            // questions, a saved 12 asks about question 13, while a saved 0 or 40 starts at the
            // first question with no prompt.
            val checkedIndex = AnswerStateManager.checkContinuePractice(stateKeyGen)
            if (checkedIndex != null && checkedIndex > 0 && checkedIndex < questions.size) {
                pendingContinueIndex = checkedIndex
                showContinueDialog = true
            } else {
                currentIndex = 0
                // The first question opens with whatever answer it already stores in this mode.
                loadCurrentState(practiceType, questionsState, currentIndexState, selectedAnswerState, showResultState, isCorrectState, collectedState)
            }
        }
    }

    // The timer ticks once a second while the screen is in composition, through loading, dialogs
    // and recite mode alike. Leaving composition cancels the loop. Its value is saveable, so it
    // carries across recreation.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            elapsedSeconds++
        }
    }

    // Keyed on Unit, the listeners are registered once per entry into composition. They capture
    // the keys and category values of that first composition.
    DisposableEffect(Unit) {
        registerJumpAndRestart(
            questionsState, answerModeState, stateKeyGen, currentIndexState, selectedAnswerState,
            showResultState, isCorrectState, correctCountState, wrongCountState, elapsedSecondsState,
            multiSelectedState, practiceType, collectedState, subjectType, subjectKey, catType, catValue,
            loadingState
        )
    }

    // The effects above are declared before this early return, so they also start on the spinner
    // pass.
    if (loading) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator(color = Primary)
        }
        return
    }

    // An empty list stops here with a message and a back button, so nothing below indexes into it.
    if (questions.isEmpty()) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("暂无题目", fontSize = 16.sp, color = TextSecondary)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { navController.popBackStack() }) { Text("返回") }
            }
        }
        return
    }

    // currentIndex must be within the list here. After recreation the index comes from saved state
    // and the list from the view model, so both must describe the same practice.
    val form = questions[currentIndex]
    // topicType 3 is multiple choice and 1 is true/false. Every other value is treated as single
    // choice, where each tap replaces the pick.
    val isMulti = form.topicType == 3
    val isJudge = form.topicType == 1
    // True/false questions take their options from judgeOptions, and the rest from the decoded
    // option list. Both give key and text pairs.
    val options = if (isJudge) form.judgeOptions() else form.decodedOptions()
    // isLast is fixed for this composition and passed to the sheet. It decides whether next ends
    // the practice.
    val isLast = currentIndex == questions.size - 1
    val standardAnswer = form.decodedStandardAnswer()
    val typeLabel = when {
        isMulti -> "多选"
        isJudge -> "判断"
        else -> "单选"
    }

    // The sheet peeks at 96 dp, enough for the previous, counts and next row. Tapping the counter
    // expands it to show the grid.
    BottomSheetScaffold(
        scaffoldState = sheetState,
        sheetPeekHeight = 96.dp,
        sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        sheetContainerColor = pageBackground,
        sheetShadowElevation = 12.dp,
        sheetDragHandle = null,
        sheetContent = {
            Spacer(Modifier.height(12.dp))
            QuestionSheetContent(
                dividerColor, practiceType, chipBackground, textHint, stateKeyGen, currentIndexState,
                correctCountState, wrongCountState, elapsedSecondsState, scope, sheetState, subjectKey,
                subjectType, navController, isLast, context, answerModeState, selectedAnswerState,
                showResultState, isCorrectState, multiSelectedState, questionsState, collectedState,
                textSecondary, textPrimary
            )
        }
    ) { padding ->
        // 主体内容
        Column(Modifier.fillMaxSize().background(cardBackground).padding(padding)) {
            // 顶部栏：返回 | 标题 | 答题/背题 | 进度 | 设置
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back icon saves and goes to the result page whenever the list is not empty,
                // even if nothing was answered.
                Image(
                    painter = painterResource(R.drawable.ic_back_left),
                    contentDescription = "返回",
                    modifier = Modifier.size(20.dp).clickable {
                        onBackIconClick(
                            navController, practiceType, subjectType, questionsState, answerModeState,
                            stateKeyGen, currentIndexState, selectedAnswerState, showResultState,
                            isCorrectState, correctCountState, wrongCountState, elapsedSecondsState, subjectKey
                        )
                    },
                    colorFilter = ColorFilter.tint(textPrimary)
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    catTitle.ifEmpty { titleOf(practiceType) },
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                // The chip of the current mode is green
                Text("答题", color = if (answerMode) Primary else textHint, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                        // Switching modes changes only how the current question is drawn. The
                        // picked answer and the reveal flag stay as they are.
                        enterAnswerMode(answerModeState)
                    }.padding(6.dp))
                Text("背题", color = if (!answerMode) Primary else textHint, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                        enterReciteMode(answerModeState)
                    }.padding(6.dp))
                // The progress page shows the grid of this practice; a cell there brings its index back
                Text("进度", color = textSecondary, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                        // The route carries the zero-based current index, for example
                        // question_progress/order/1/4 while question 5 is shown.
                        navController.navigate("question_progress/$practiceType/$subjectType/$currentIndex")
                    }.padding(6.dp))
                Text("设置", color = textSecondary, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                        openSettings(showSettingsState)
                    }.padding(6.dp))
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)
            ) {
                // optionBackground fills both the default and the answered option colour slots.
                // After a reveal in answer mode, every option therefore keeps the plain
                // background, and right and wrong are marked by text colour and badges. The
                // LazyColumn's scope is passed last as `this`.
                addQuestionItem(
                    form, options, currentIndexState, correctCountState, wrongCountState, practiceType,
                    subjectType, stateKeyGen, elapsedSecondsState, subjectKey, scope, optionBackground,
                    textPrimary, typeLabel, fontScaleState, context, collectedState, textSecondary, isJudge,
                    standardAnswer, optionBackground, isMulti, answerModeState, selectedAnswerState,
                    showResultState, multiSelectedState, questionsState, isCorrectState, autoNextState, this
                )
            }
        }
    }

    // Continue practice dialog
    if (showContinueDialog) {
        // Every choice lowers the dialog flag first, so the dialog is not drawn again on the
        // recomposition that its other state writes cause.
        AlertDialog(
            onDismissRequest = {
                showContinueDialog = false
                // Dismissed without a choice: the practice starts at question 1 with its saved state
                loadCurrentState(practiceType, questionsState, currentIndexState, selectedAnswerState, showResultState, isCorrectState, collectedState)
            },
            title = { Text("继续练习", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = {
                Text(
                    "检测到上次练习记录（第${pendingContinueIndex + 1}题），要继续上次的答题进度吗？",
                    fontSize = 13.sp,
                    color = TextSecondary
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showContinueDialog = false
                        continuePractice(
                            subjectKey, subjectType, pendingContinueIndexState, questionsState, currentIndexState,
                            correctCountState, wrongCountState, elapsedSecondsState, loadingState, practiceType,
                            selectedAnswerState, showResultState, isCorrectState, collectedState
                        )
                    },
                    shape = RoundedCornerShape(8.dp)
                ) { Text("继续练习") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showContinueDialog = false
                    AnswerStateManager.clearStateByStateKey(stateKeyGen)
                    restartPractice(
                        subjectType, practiceType, stateKeyGen, subjectKey, catType, catValue, questionsState,
                        currentIndexState, selectedAnswerState, multiSelectedState, showResultState, isCorrectState,
                        correctCountState, wrongCountState, elapsedSecondsState, loadingState, collectedState
                    )
                }) {
                    // Restart first clears the saved snapshot for stateKeyGen. It then runs
                    // restartPractice, which also clears stored answers and progress and draws a
                    // fresh list.
                    Text("重新开始", color = TextSecondary)
                }
            }
        )
    }

    // Answer sheet dialog
    if (showAnswerSheet) {
        // The answer card lays out one numbered cell per question. A tap sets currentIndex
        // directly and reloads, without saveCurrentState and without going through the EventBus.
        AlertDialog(
            onDismissRequest = { showAnswerSheet = false },
            title = { Text("答题卡", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = {
                Column {
                    // chunked(5) puts five indices in each row. For example, 12 questions give
                    // rows 0-4, 5-9 and 10-11, and each cell shows its index plus one.
                    questions.indices.chunked(5).forEach { row ->
                        Row {
                            row.forEach { index ->
                                Box(
                                    modifier = Modifier
                                        .padding(4.dp)
                                        .background(chipBackground, RoundedCornerShape(8.dp))
                                        .clickable {
                                            currentIndex = index
                                            showAnswerSheet = false
                                            loadCurrentState(practiceType, questionsState, currentIndexState, selectedAnswerState, showResultState, isCorrectState, collectedState)
                                        }
                                        .padding(8.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("${index + 1}", fontSize = 13.sp, color = TextSecondary)
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showAnswerSheet = false }) {
                    Text("关闭", color = TextSecondary)
                }
            }
        )
    }

    // Settings dialog
    if (showSettings) {
        // With usePlatformDefaultWidth off, SettingsSheet sizes itself against the full window
        // width. Tapping outside closes it through onResetState.
        Dialog(
            onDismissRequest = { onResetState(showSettingsState) },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // The settings holders are passed whole, so the sheet's writes show at once on this
            // screen: theme colours, font size and auto-advance.
            SettingsSheet(cardBackground, textPrimary, textHint, showSettingsState, autoNextState, fontScaleState, themeState)
        }
    }
}

// 题目内容组件：题目标签和内容、题目图片、收藏按钮、选项、确认提交按钮和解析
@Composable
private fun LazyItemScope.QuestionItemContent(
    form: TopicForm,
    options: List<Pair<String, String>>,
    currentIndexState: MutableIntState,
    correctCountState: MutableIntState,
    wrongCountState: MutableIntState,
    practiceType: String,
    subjectType: Int,
    stateKey: String,
    elapsedSecondsState: MutableIntState,
    subjectKey: String,
    scope: CoroutineScope,
    defaultOptionBg: Color,
    textPrimary: Color,
    typeLabel: String,
    fontScaleState: MutableState<Int>,
    context: Context,
    collectedState: MutableState<Boolean>,
    textSecondary: Color,
    isJudge: Boolean,
    correctAnswerStr: String,
    answeredOptionBg: Color,
    multiSelect: Boolean,
    answerModeState: MutableState<Boolean>,
    selectedAnswerState: MutableState<String>,
    showResultState: MutableState<Boolean>,
    multiSelectedState: MutableState<MutableSet<String>>,
    questionsState: MutableState<List<TopicForm>>,
    isCorrectState: MutableState<Boolean>,
    autoNextState: MutableState<Boolean>
) {
    // 题目标签和内容
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 题目标签
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(
                    brush = androidx.compose.ui.graphics.Brush.linearGradient(
                        colors = listOf(GradientStart, GradientEnd)
                    )
                )
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = typeLabel,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The question text below scales with the slider: 16 + scale/100·10 sp on lines of 24 +
        // scale/100·12 sp. The default 50 gives 21 sp text on 30 sp lines, and the full range
        // spans 16 to 26 sp.
        Spacer(modifier = Modifier.width(10.dp))
        // 题目内容
        Text(
            text = form.decodedTopic(),
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = (16 + fontScaleOf(fontScaleState) / 100f * 10).sp,
            fontWeight = FontWeight.Medium,
            lineHeight = (24 + fontScaleOf(fontScaleState) / 100f * 12).sp
        )
    }

    // 题目图片（如果有且是有效的URL）
    val topicImg = form.decodedTopicImg()
    // Only values starting with http are drawn, which admits both http and https addresses.
    // Anything else, such as a bare file name, shows no image.
    if (topicImg.isNotEmpty() && topicImg.startsWith("http")) {
        Spacer(modifier = Modifier.height(14.dp))
        // Coil loads the image asynchronously into a fixed 200 dp height. Fit keeps the whole
        // picture visible inside that box.
        Image(
            painter = rememberAsyncImagePainter(topicImg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Fit
        )
    }

    Spacer(modifier = Modifier.height(16.dp))

    // 收藏按钮（左对齐）
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable { onCollectClick(form, context, collectedState) }
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon follows collectedState, which the row's click handler passes to
            // onCollectClick.
            Image(
                painter = painterResource(if (collectedOf(collectedState)) R.drawable.ic_collect else R.drawable.ic_un_collect),
                contentDescription = "收藏",
                modifier = Modifier.size(22.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "收藏",
                color = textSecondary,
                fontSize = 14.sp
            )
        }
    }

    Spacer(modifier = Modifier.height(24.dp))

    // Each option is a key and text pair. The flags below are worked out per option from the
    // standard answer, the picked answer and the two state flags.
    for (option in options) {
        val key = option.first
        val value = option.second

        // 判断是否是正确答案
        // 判断题时需要转换ABCD到对/错
        val isCorrectOption = if (isJudge) {
            // 判断题：将A/B转换为对/错
            val convertedKey = when (key) {
                "A" -> "对"
                "B" -> "错"
                else -> key
            }
            // For true/false the standard answer is compared in its 对/错 form. Option A matches a
            // standard answer of 对, and B matches 错.
            correctAnswerStr.split(",").contains(convertedKey)
        } else {
            // A comma list such as "A,C" marks both A and C as correct options. A single answer
            // "B" marks only B.
            correctAnswerStr.split(",").contains(key)
        }

        // In recite mode the "selected" flag mirrors the correct options, so the green border
        // falls on the right answers. In answer mode it reflects only what the user picked in
        // selectedAnswerState.
        val isUserSelected = if (!answerModeOf(answerModeState)) {
            isCorrectOption
        } else {
            // selectedAnswerState holds the picked keys joined by commas, the same format as the
            // answer string.
            selectedAnswerOf(selectedAnswerState).split(",").contains(key)
        }

        // 选项背景颜色
        val optionBgColor: Color = when {
            // 背题模式：正确答案有绿色背景（高亮框显示）
            !answerModeOf(answerModeState) && isCorrectOption -> Color(0xFFE6F7EE)
            // In answer mode, once the result is shown, every option uses the answered background.
            // Before that, picked options get a light green background.
            answerModeOf(answerModeState) -> when {
                showResultOf(showResultState) -> answeredOptionBg
                // 已选中的选项
                isUserSelected -> Color(0xFFE9F5E4)
                else -> defaultOptionBg
            }
            else -> defaultOptionBg
        }

        // 选项文字颜色
        val optionTextColor: Color = when {
            // 背题模式：正确答案绿色文字
            !answerModeOf(answerModeState) && isCorrectOption -> Success
            // After a reveal, the correct options turn green and a picked wrong option turns red.
            // An unpicked wrong option keeps the normal text colour.
            answerModeOf(answerModeState) && showResultOf(showResultState) && isCorrectOption -> Success
            answerModeOf(answerModeState) && showResultOf(showResultState) && isUserSelected && !isCorrectOption -> Error
            else -> textPrimary
        }

        // 选项图标
        val showCorrectIcon = answerModeOf(answerModeState) && showResultOf(showResultState) && isCorrectOption
        // Badges follow the same rule as the text colours: a correct badge on right options, and a
        // wrong badge only on a picked wrong one.
        val showWrongIcon = answerModeOf(answerModeState) && showResultOf(showResultState) && isUserSelected && !isCorrectOption
        // In recite mode, correct options carry the correct badge as a highlight, matching
        // their green text and background.
        val showHighlightIcon = !answerModeOf(answerModeState) && isCorrectOption

        // The border follows isUserSelected, so in recite mode the correct options are outlined
        // too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clip(RoundedCornerShape(18.dp))
                .border(
                    width = 1.5.dp,
                    color = if (isUserSelected) Primary else Color.Transparent,
                    shape = RoundedCornerShape(18.dp)
                )
                .background(optionBgColor)
                .clickable {
                    // multiSelect and the current state flags are passed on every tap, including
                    // in recite mode.
                    onOptionClick(multiSelect, key, answerModeState, showResultState, multiSelectedState, selectedAnswerState)
                }
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 选项标识 A/B/C/D
            Text(
                text = key,
                color = optionTextColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.width(16.dp))
            // 选项内容文字
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = optionTextColor,
                fontSize = 20.sp
            )
            // 对号/叉号图标
            if (showCorrectIcon || showWrongIcon || showHighlightIcon) {
                Spacer(modifier = Modifier.width(8.dp))
                // The when checks the correct badge first. An option that is both correct and
                // picked therefore shows the correct badge.
                Image(
                    painter = painterResource(
                        when {
                            showCorrectIcon -> R.drawable.ic_correct_badge
                            showWrongIcon -> R.drawable.ic_wrong_badge
                            showHighlightIcon -> R.drawable.ic_correct_badge
                            else -> R.drawable.ic_correct_badge
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }

    Spacer(modifier = Modifier.height(28.dp))
    // The confirm button appears only while answerModeState is true and the answer is not yet
    // shown. It disappears once showResultState turns true.
    if (answerModeOf(answerModeState) && !showResultOf(showResultState)) {
        // 确认提交按钮
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(
                    brush = if (selectedAnswerOf(selectedAnswerState).isNotEmpty()) {
                        // A gradient when at least one option is picked. Grey means
                        // selectedAnswerState is empty.
                        androidx.compose.ui.graphics.Brush.linearGradient(
                            colors = listOf(GradientStart, GradientEnd)
                        )
                    } else {
                        // The box stays clickable while grey, but onSubmitClick ignores the tap as
                        // long as the answer string is empty.
                        androidx.compose.ui.graphics.SolidColor(Color(0xFFCCCCCC))
                    }
                )
                .clickable {
                    // subjectKey is passed as the progress key, the same base that exitToResult
                    // and restartPractice use for progress.
                    onSubmitClick(
                        selectedAnswerState, practiceType, subjectType, scope, questionsState, currentIndexState, isCorrectState,
                        showResultState, correctCountState, wrongCountState, stateKey, elapsedSecondsState, subjectKey, autoNextState,
                        answerModeState, multiSelectedState, collectedState
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "确认提交",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // 显示回答结果和解析
    if (!answerModeOf(answerModeState) || (showResultOf(showResultState) && answerModeOf(answerModeState))) {
        // The explanation panel shows in recite mode, and in answer mode once the answer is
        // revealed. It is hidden while the confirm button is visible.
        Spacer(modifier = Modifier.height(20.dp))
        // 显示解析内容（纯文本框）
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(defaultOptionBg)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "官方解释",
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(10.dp))

            // 回答状态
            if (answerModeOf(answerModeState)) {
                // The right or wrong verdict appears only in answer mode. In recite mode the panel
                // shows just the answer and analysis.
                Text(
                    text = if (isCorrectOf(isCorrectState)) "✓ 回答正确" else "✗ 回答错误",
                    color = if (isCorrectOf(isCorrectState)) Success else Error,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))
            }

            // 正确答案显示
            Text(
                text = "正确答案：${correctAnswerStr}",
                color = TextPrimary,
                fontSize = 15.sp
            )
            val analysis = form.analysis
            // The analysis block appears only when the form has non-empty analysis text.
            if (analysis.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "解析：${analysis}",
                    color = TextSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
            }
        }
    }

    Spacer(modifier = Modifier.height(24.dp))
}

// The question screen's settings panel: its close button, the auto-advance switch, the
// font-size slider and the theme chips.
@Composable
private fun SettingsSheet(
    cardColor: Color,
    textColor: Color,
    iconColor: Color,
    visible: MutableState<Boolean>,
    autoNext: MutableState<Boolean>,
    fontScale: MutableState<Int>,
    themeName: MutableState<String>
) {
    // The card takes 86 percent of the width it is given. That width is the full window because
    // the dialog drops the platform default width.
    Box(
        modifier = Modifier.fillMaxWidth(0.86f).clip(RoundedCornerShape(16.dp)).background(cardColor)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("设置", color = textColor, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                // The × writes false straight into the visibility holder, the same write
                // onResetState makes when the dialog is dismissed.
                Text("×", color = iconColor, fontSize = 24.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.size(36.dp).clickable { visible.value = false })
            }
            Spacer(Modifier.height(18.dp))
            // auto next
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("答对自动跳转下一题", color = textColor, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // The switch writes caller-held state and Prefs, so the choice outlives this
                // sheet and the screen.
                Switch(checked = autoNext.value, onCheckedChange = { onAutoNextChanged(autoNext, it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = Primary))
            }
            Spacer(Modifier.height(12.dp))
            // font size
            Text("字号调节", color = textColor, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The small and large letters mark the two ends of the slider, with the smallest
                // text on the left.
                Text("A", color = iconColor, fontSize = 12.sp)
                // fontScale holds a slider position from 0 to 100, not an sp value; dragging to the
                // middle stores 50f. Any mapping to real text size happens where fontScale is read.
                Slider(value = fontScale.value.toFloat(), onValueChange = { onFontScaleChanged(fontScale, it) },
                    valueRange = 0f..100f,
                    colors = SliderDefaults.colors(thumbColor = Primary, activeTrackColor = Primary),
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                Text("A", color = iconColor, fontSize = 18.sp)
            }
            Spacer(Modifier.height(12.dp))
            // themes
            Text("主题选择", color = textColor, fontSize = 15.sp)
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The three chips share one selection. Each gets themeName's current value and a
                // lambda that stores whatever value it is handed, in state and Prefs; the keys here
                // are standard, eye and night.
                ThemeChip("标准", "standard", themeName.value, { onThemeChanged(themeName, it) }, Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                ThemeChip("护眼", "eye", themeName.value, { onThemeChanged(themeName, it) }, Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                ThemeChip("夜间", "night", themeName.value, { onThemeChanged(themeName, it) }, Modifier.weight(1f))
            }
        }
    }
}

/**
 * This is the dismiss helper for the settings dialog, and it only lowers the flag.
 */
private fun onResetState(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The holder is written before Prefs. This screen reacts at once, and the choice is kept for later
 * sessions.
 */
private fun onAutoNextChanged(state: MutableState<Boolean>, on: Boolean) {
    state.value = on
    Prefs.putBoolean("setting_auto_next", on)
}

/**
 * The slider reports fractions, and toInt truncates them. For example, 49.7 is stored as 49 in
 * both the state and Prefs.
 */
private fun onFontScaleChanged(state: MutableState<Int>, scale: Float) {
    state.value = scale.toInt()
    Prefs.putInt("setting_font_scale", state.value)
}

/**
 * This writes both the holder and the setting_theme key. ThemeChip also reads that Prefs key while
 * drawing.
 */
private fun onThemeChanged(state: MutableState<String>, new: String) {
    state.value = new
    Prefs.putString("setting_theme", new)
}

/**
 * This performs the same two writes as onThemeChanged.
 */
private fun onThemeChangedSecond(state: MutableState<String>, new: String) {
    state.value = new
    Prefs.putString("setting_theme", new)
}

/**
 * This is also identical in effect to onThemeChanged.
 */
private fun onThemeChangedThird(state: MutableState<String>, new: String) {
    state.value = new
    Prefs.putString("setting_theme", new)
}

@Composable
private fun ThemeChip(name: String, themeKey: String, currentTheme: String, onClick: (String) -> Unit, modifier: Modifier = Modifier) {
    // A chip counts as selected when its key equals the current theme name, so at most one of the
    // three chips matches.
    val isSelected = currentTheme == themeKey
    // The night chip keeps its dark look; otherwise the unselected background follows the saved theme
    val bg = if (themeKey == "night") Color(0xFF3A3A3A) else if (isSelected) Color(0xFFE9F5E4) else Color(
        when(Prefs.getString("setting_theme", "standard")){"night"->0xFF3A3A3C;"eye"->0xFFF0EBD8;else->0xFFF5F6F8}
    )
    // Selected chips get a thicker Primary border, and the others a thin light grey one.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .border(
                if (isSelected) 1.5.dp else 1.dp,
                if (isSelected) Primary else Color(0xFFE0E0E0),
                RoundedCornerShape(20.dp)
            )
            .clickable { onClick(themeKey) },
        contentAlignment = Alignment.Center
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The label is white on the night chip and Primary when selected. Otherwise it takes a
            // grey chosen from the theme saved in Prefs.
            Text(text = name, color = if (themeKey == "night") Color.White else if (isSelected) Primary else Color(
                if(Prefs.getString("setting_theme", "standard")=="night")0xFF9A9AA0
                else 0xFF666666
            ), fontSize = 14.sp)
            // A check mark follows the name of the selected chip.
            if (isSelected) { Spacer(modifier = Modifier.width(4.dp)); Text(text = "✓", color = Primary, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Each practice type has its own source. The wrong and collect calls take no subjectType, and
 * unknown types fall back to the ordered list.
 */
private fun loadQuestions(practiceType: String, subjectType: Int, catType: String, catValue: String): List<TopicForm> {
    return when (practiceType) {
        "wrong" -> SubjectViewModel.getAllWrongPracticeTopics()
        "collect" -> SubjectViewModel.getAllCollectedTopics()
        "sprint" -> SubjectViewModel.selectChoice500TopicLists(subjectType, "sprint")
        "high" -> SubjectViewModel.selectChoice500TopicLists(subjectType, "high")
        "choice" -> SubjectViewModel.selectChoice500TopicLists(subjectType, "choice")
        "fallibility" -> SubjectViewModel.selectChoice500TopicLists(subjectType, "fallibility")
        "secrecy" -> SubjectViewModel.selectSecrecyTopicLists(subjectType)
        "simulation" -> SubjectViewModel.getExamTopics(subjectType)
        "random" -> SubjectViewModel.selectSprintTopicLists(subjectType)
        "category" -> {
            // For category practice, chapter passes catValue as a chapter, and type parses it as
            // an Int, using 0 for anything unparsable. Any other catType gives the ordered list.
            when (catType) {
                "chapter" -> TopicService.getTopicsByChapter(subjectType, catValue)
                "type" -> TopicService.getTopicsByType(subjectType, catValue.toIntOrNull() ?: 0)
                else -> SubjectViewModel.getOrderPracticeTopics(subjectType)
            }
        }
        "order" -> SubjectViewModel.getOrderPracticeTopics(subjectType)
        else -> SubjectViewModel.getOrderPracticeTopics(subjectType)
    }
}

/**
 * modeOf picks which stored-answer slot a question uses. choice shares HIGH with high, and random
 * shares SPRINT with sprint. wrong, collect, simulation and unknown types all use ORDER, so an
 * answer given in one of these shows as answered in the others.
 */
internal fun modeOf(practiceType: String): PracticeMode = when (practiceType) {
    "sprint" -> PracticeMode.SPRINT
    "high" -> PracticeMode.HIGH
    "choice" -> PracticeMode.HIGH
    "fallibility" -> PracticeMode.FALLIBILITY
    "secrecy" -> PracticeMode.SECRECY
    "random" -> PracticeMode.SPRINT
    "category" -> PracticeMode.CATEGORY
    "order" -> PracticeMode.ORDER
    else -> PracticeMode.ORDER
}

/**
 * A limit of zero or less means no limit, because callers only cut the list when the limit is
 * above zero. Types without an entry, such as wrong, collect or simulation, are capped at 100.
 */
private fun questionLimitFor(practiceType: String): Int = when (practiceType) {
    "order" -> -1
    "category" -> -1
    "high" -> 300
    "choice" -> 300
    else -> 100
}

/**
 * This gives the top bar title when no catTitle is passed. Unknown types read as the generic
 * label.
 */
internal fun titleOf(practiceType: String): String = when (practiceType) {
    "wrong" -> "错题练习"
    "collect" -> "收藏练习"
    "sprint" -> "冲刺练习"
    "high" -> "高频易错"
    "choice" -> "精选500题"
    "fallibility" -> "易错练习"
    "secrecy" -> "考前密卷"
    "random" -> "随机练习"
    "category" -> "分类练习"
    "order" -> "顺序练习"
    "simulation" -> "模拟考试"
    else -> "练习"
}

/**
 * Each setter from here down to setStringState64 does one write into the holder it is given and
 * nothing else.
 */
private fun setTopicList2(state: androidx.compose.runtime.MutableState<List<TopicForm>>, value: List<TopicForm>) {
    state.value = value
}

internal fun setCurrentIndex(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCorrectCount(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setWrongCount(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntState21(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setSelectedAnswer(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedSet37(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun setIntState52(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setStringState64(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

// Re-invoke the screen with the same arguments when its recompose scope restarts.
@Composable
internal fun questionScreenContent79(controller: NavController, type: String, st: Int, catType: String,
    catValue: String, entryMode: String) {
    // entryMode arrives in QuestionScreen's catTitle slot, so a non-empty entryMode replaces the
    // title.
    QuestionScreen(controller, type, st, catType, catValue, entryMode)
}

@Composable
internal fun questionScreenContent84(controller: NavController, type: String, st: Int, catType: String,
    catValue: String, entryMode: String) {
    // This forwards in the same way as questionScreenContent79.
    QuestionScreen(controller, type, st, catType, catValue, entryMode)
}

@Composable
internal fun questionScreenContent186(controller: NavController, type: String, st: Int, catType: String,
    catValue: String, entryMode: String) {
    // This also forwards in the same way, with entryMode as the title.
    QuestionScreen(controller, type, st, catType, catValue, entryMode)
}

// ==================== ThemeChip 主题按钮 ====================

@Composable
internal fun themeChipContent191(text: String, subText: String, color: String, onClick: (String) -> Unit, modifier: Modifier) {
    // The arguments go through in order: subText becomes the chip's theme key, and color the
    // current theme name it is compared with.
    ThemeChip(text, subText, color, onClick, modifier)
}

// State accessors and setters of the question screen, the loading and saving of the
// current question's state and progress, and the answer submission flow that moves
// on to the next question after a delay.

internal fun questionsOf(state: MutableState<List<TopicForm>>): List<TopicForm> = state.value

private fun isLoadingOf(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * These factories build a new holder on each call. A composable has to wrap them in remember to
 * keep one across recompositions.
 */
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

private fun fontScaleOf(state: MutableState<Int>): Int = state.value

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
    // An empty list returns before any indexing.
    if (questionsOf(questions).isEmpty()) return
    // currentIndex must be inside the list, because an index past the end makes the list lookup
    // throw.
    val q = questionsOf(questions)[currentIndexOf(currentIndex)]
    // The stored answer is read from the question object under this practice type's mode. The same
    // question can therefore be answered in one mode and blank in another.
    val storedAnswer = q.getAnswer(modeOf(practiceType))
    if (storedAnswer.length > 0) {
        setSelectedAnswer(selectedAnswer, storedAnswer)
        setShowResult(showResult, true)
        // A stored answer reopens the question as submitted. isCorrect is recomputed from that
        // answer, not read from the saved snapshot.
        setIsCorrect(isCorrect, q.isCorrectAnswer(storedAnswer))
    } else {
        setSelectedAnswer(selectedAnswer, "")
        // Without a stored answer, the picked answer and the reveal flag are cleared. isCorrect is
        // left as it is, and its verdict shows only once a result is revealed again.
        setShowResult(showResult, false)
    }
    // collected comes from the question's isCollect field, where 1 means collected.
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
    // AnswerState is filled by position: the index, the picked answer, the reveal flag in both the
    // third and fourth slots, the verdict, both counters and the seconds.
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
    questions: MutableState<List<TopicForm>>,
    elapsedSeconds: MutableIntState
) {
    // The stored key is derived from the subject key and subjectType. restartPractice,
    // continuePractice and clearRecordClick use the same derivation.
    val pk = AnswerStateManager.generatePracticeProgressKey(progressKey, subjectType)
    // answered is the sum of the two counters, for example 7 right and 3 wrong give 10.
    val answered = correctCountOf(correctCount) + wrongCountOf(wrongCount)
    // The last stat is a whole percent from integer division. 7 of 10 gives 70, 2 of 3 gives 66,
    // and 0 answered gives 0 instead of dividing by zero.
    AnswerStateManager.savePracticeProgress(pk, PracticeProgress(
        correctCount = correctCountOf(correctCount),
        wrongCount = wrongCountOf(wrongCount),
        // The elapsed time is kept too, so continuing a practice restores its timer.
        totalTimeSpent = elapsedSeconds.intValue.toLong(),
        stats = PracticeProgressStats(
            questionsOf(questions).size,
            answered,
            correctCountOf(correctCount),
            wrongCountOf(wrongCount),
            if (answered > 0) correctCountOf(correctCount) * 100 / answered else 0
        )
    ))
    // The practice_progress_updated event carries the subject, the practice type and the answered
    // count for any listener on the EventBus.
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
    // Nothing happens for an empty answer or an empty list, so the counters cannot move without a
    // pick.
    if (selectedAnswerOf(selectedAnswer).length == 0) return
    if (questionsOf(questions).isEmpty()) return
    val q = questionsOf(questions)[currentIndexOf(currentIndex)]
    // The verdict comes from isCorrectAnswer applied to the string that onOptionClick built, which
    // is comma-joined and sorted for multiple choice.
    val correct = q.isCorrectAnswer(selectedAnswerOf(selectedAnswer))
    setIsCorrect(isCorrect, correct)
    setShowResult(showResult, true)
    // Each submission adds one to exactly one counter. The confirm button hides once the result
    // shows, so a question is not submitted twice until its state is cleared.
    if (correct) setCorrectCount(correctCount, correctCountOf(correctCount) + 1)
    else setWrongCount(wrongCount, wrongCountOf(wrongCount) + 1)

    // TopicService receives the question id, the practice mode and the picked answer string.
    TopicService.submitAnswer(q.id, modeOf(practiceType), selectedAnswerOf(selectedAnswer))

    // bumpToday is called once per submission, whether the answer is right or wrong.
    StudyPlanStore.bumpToday()

    // The answer is also set on the question object itself. The grid colours and loadCurrentState
    // then pick it up without reloading the list.
    q.setAnswer(modeOf(practiceType), selectedAnswerOf(selectedAnswer))

    // Only the secrecy type also updates its own statistics, using the id, the answer and the
    // verdict.
    if (practiceType == "secrecy") {
        SubjectViewModel.updateSecrecyStats(subjectType, q.id, selectedAnswerOf(selectedAnswer), correct)
    }

    // Both saves run after the counters and flags change, so the stored snapshot and the progress
    // include this answer.
    saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
    saveProgress(progressKey, subjectType, practiceType, correctCount, wrongCount, questions, elapsedSeconds)

    // Auto-advance needs both a correct answer and the switch turned on. A wrong answer stays on
    // screen with its explanation.
    if (correct && autoNextOf(autoNext)) {
        // On the last question there is no automatic move. The user leaves through next, which
        // opens the result page.
        if (currentIndexOf(currentIndex) < questionsOf(questions).size - 1) {
            // The index at submit time is captured, so the check after the delay can tell whether
            // the user has already moved.
            val answeredIndex = currentIndexOf(currentIndex)
            scope.launch {
                // The half-second pause keeps the correct result on screen before moving to the
                // next question. A move made meanwhile (next, previous, a jump) wins over it.
                delay(500)
                if (currentIndexOf(currentIndex) != answeredIndex) return@launch
                // The mode is read again after the delay, because the user may have switched to
                // recite mode meanwhile.
                if (answerModeOf(answerMode)) {
                    saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect,
                        correctCount, wrongCount, elapsedSeconds)
                }
                // This is the same move as goToNext: one step forward, the picks cleared, and the
                // next question's stored state loaded.
                setCurrentIndex(currentIndex, currentIndexOf(currentIndex) + 1)
                setSelectedAnswer(selectedAnswer, "")
                multiSelectedOf(multiSelected).clear()
                setShowResult(showResult, false)
                loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
            }
        }
    }
}

// Bottom sheet content of the question screen: the previous/next navigation row,
// the answer stats, the progress entry and the question list.
@Composable
private fun ColumnScope.QuestionSheetContent(
    dividerColor: Color,
    practiceType: String,
    itemColor: Color,
    progressColor: Color,
    stateKey: String,
    currentIndex: MutableIntState,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    subjectKey: String,
    subjectType: Int,
    navController: NavController,
    isLast: Boolean,
    context: Context,
    answerMode: MutableState<Boolean>,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    multiSelected: MutableState<MutableSet<String>>,
    questions: MutableState<List<TopicForm>>,
    collected: MutableState<Boolean>,
    navTextColor: Color,
    statColor: Color,

) {
    // ══════════════════════════════════════════════════════════
    //  底部浮层：上1页 | 答案统计 | 题号 | 下1页（等间距）+ 分隔线 + 答题进度
    // ══════════════════════════════════════════════════════════
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.66666667f)
            .navigationBarsPadding()
            .padding(bottom = 8.dp)
    ) {
        // ── 上1页 | 答案统计 | 题号 | 下1页 等间距 ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 上1页
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // Previous runs goToPrev through prevClick, which saves the snapshot in
                        // answer mode and moves back one.
                        prevClick(
                            currentIndex,
                            answerMode,
                            stateKey,
                            selectedAnswer,
                            showResult,
                            isCorrect,
                            correctCount,
                            wrongCount,
                            elapsedSeconds,
                            multiSelected,
                            practiceType,
                            questions,
                            collected
                        )
                    }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_prev_question),
                    contentDescription = "上一题",
                    modifier = Modifier.size(26.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(4.dp))
                Text("上一题", color = navTextColor, fontSize = 13.sp)
            }

            // 答案统计
            Column(
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 正确
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_correct_badge),
                        contentDescription = "正确",
                        modifier = Modifier.size(18.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.width(3.dp))
                    // The counts read the shared counters, so they change with each submission,
                    // restart or clear.
                    Text(
                        "${correctCountOf(correctCount)}",
                        color = statColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.height(6.dp))
                // 错误
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_wrong_badge),
                        contentDescription = "错误",
                        modifier = Modifier.size(18.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        "${wrongCountOf(wrongCount)}",
                        color = statColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // 题号（当前/总数 + 菜单图标）
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { sheetClick(scope, scaffoldState) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_progress_menu),
                    contentDescription = "答题进度",
                    modifier = Modifier.size(22.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(2.dp))
                // This shows the position counted from one, for example 5/20 at index 4 in a list
                // of 20.
                Text(
                    "${currentIndexOf(currentIndex) + 1}/${questionsOf(questions).size}",
                    color = progressColor,
                    fontSize = 12.sp
                )
            }

            // 下1页
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // Of the calls on this sheet, only this one gets the navController, the
                        // subject key and the last-question flag. Leaving the screen can therefore
                        // start from this button only.
                        nextClick(
                            answerMode, showResult, context, navController,
                            practiceType,
                            subjectType,
                            stateKey, currentIndex, selectedAnswer, isCorrect, correctCount, wrongCount,
                            elapsedSeconds,
                            subjectKey, questions, multiSelected, collected, isLast
                        )
                    }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_next_question),
                    contentDescription = "下一题",
                    modifier = Modifier.size(26.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(4.dp))
                Text("下一题", color = navTextColor, fontSize = 13.sp)
            }
        }

        // ── 分隔线 ──
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

        Spacer(Modifier.height(14.dp))

        // ── 答题进度 + 清空做题记录 ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "答题进度",
                modifier = Modifier.weight(1f),
                color = statColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "清空做题记录",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable {
                        // Clearing works only on this practice mode and keeps the current list,
                        // then returns to question 1.
                        clearRecordClick(
                            context, subjectType,
                            practiceType,
                            stateKey,
                            subjectKey,
                            questions,
                            correctCount,
                            wrongCount,
                            currentIndex,
                            selectedAnswer,
                            multiSelected,
                            showResult,
                            isCorrect,
                            collected
                        )
                    }
                    .padding(4.dp),
                color = Primary,
                fontSize = 14.sp
            )
        }

        Spacer(Modifier.height(14.dp))

        // ── 题目列表 ──
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // The grid is built from the same holders, so its cell colours follow each submission
            // and clear.
            buildQuestionList(
                questions,
                practiceType,
                itemColor,
                progressColor,
                stateKey,
                currentIndex,
                correctCount,
                wrongCount,
                elapsedSeconds,
                answerMode,
                selectedAnswer,
                showResult,
                isCorrect,
                multiSelected,
                collected
            )
        }
    }
}

// ===== 点击块 =====

private fun prevClick(
    currentIndex: MutableIntState, answerMode: MutableState<Boolean>, stateKey: String,
    selectedAnswer: MutableState<String>, showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>, correctCount: MutableIntState,
    wrongCount: MutableIntState, elapsedSeconds: MutableIntState,
    multiSelected: MutableState<MutableSet<String>>,
    practiceType: String, questions: MutableState<List<TopicForm>>, collected: MutableState<Boolean>,
) {
    // This passes the arguments straight to goToPrev in the same order.
    goToPrev(currentIndex, answerMode, stateKey, selectedAnswer, showResult, isCorrect,
        correctCount, wrongCount, elapsedSeconds, multiSelected, practiceType, questions, collected)
}

private fun nextClick(
    answerMode: MutableState<Boolean>, showResult: MutableState<Boolean>,
    context: Context, navController: NavController, practiceType: String,
    subjectType: Int, stateKey: String,
    currentIndex: MutableIntState, selectedAnswer: MutableState<String>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState, wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState,
    subjectKey: String, questions: MutableState<List<TopicForm>>,
    multiSelected: MutableState<MutableSet<String>>, collected: MutableState<Boolean>,
    isLast: Boolean,
) {
    // An answer is required only in answer mode; otherwise the user may skip ahead
    // unanswered.
    val noAnswer = answerMode.value && !showResult.value
    if (noAnswer) {
        // A short toast is shown, and the index does not change.
        Toast.makeText(context, "\u8bf7\u5148\u7b54\u9898", Toast.LENGTH_SHORT).show()
        return
    }
    // isLast was computed when the sheet was composed, so it refers to the question on screen at
    // that time.
    goToNext(
        navController,
        practiceType,
        subjectType,
        answerMode,
        stateKey,
        currentIndex,
        selectedAnswer,
        showResult,
        isCorrect,
        correctCount,
        wrongCount,
        elapsedSeconds,
        subjectKey,
        questions,
        multiSelected,
        collected,
        isLast,
    )
}

/**
 * expand is a suspend call, so it runs in the remembered coroutine scope rather than in the click
 * handler.
 */
private fun sheetClick(scope: CoroutineScope, sheetState: BottomSheetScaffoldState) {
    scope.launch { sheetState.bottomSheetState.expand() }
}

/**
 * Wipes this practice's records without drawing a new list. Stored answers for the mode, the
 * per-question states, the saved progress and both counters are cleared. The timer keeps its
 * value, and the questions stay in the same order.
 */
private fun clearRecordClick(
    context: Context, subjectType: Int,
    practiceType: String, stateKey: String, progressKeyBase: String,
    questions: MutableState<List<TopicForm>>, correctCount: MutableIntState,
    wrongCount: MutableIntState, currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>, multiSelected: MutableState<MutableSet<String>>,
    showResult: MutableState<Boolean>, isCorrect: MutableState<Boolean>,
    collected: MutableState<Boolean>,
) {
    // Stored answers are cleared for this subjectType in the mode derived from practiceType; other
    // modes keep theirs.
    TopicService.clearPracticeAnswers(subjectType, modeOf(practiceType))
    // 重置题目状态
    AnswerStateManager.clearAllQuestionStates(stateKey, questions.value.size)
    // Progress is replaced with an empty PracticeProgress under the same derived key that
    // saveProgress writes.
    val progressKey = AnswerStateManager.generatePracticeProgressKey(progressKeyBase, subjectType)
    AnswerStateManager.savePracticeProgress(progressKey, PracticeProgress())
    correctCount.intValue = 0
    wrongCount.intValue = 0
    currentIndex.intValue = 0
    selectedAnswer.value = ""
    multiSelected.value.clear()
    showResult.value = false
    // 清除题目答案并重置 UI
    questions.value.forEach { it.setAnswer(modeOf(practiceType), "") }
    // 重新赋值以触发重组
    questions.value = questions.value.toList()
    // Runs after the answers are blanked and currentIndex is reset to 0, so it rebuilds the UI state
    // from the emptied first question.
    loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
    // A short toast confirms the clearing.
    Toast.makeText(context, "\u505a\u9898\u8bb0\u5f55\u5df2\u6e05\u7a7a", Toast.LENGTH_SHORT).show()
}

// ===== LazyColumn 内容块 =====

private fun LazyListScope.buildQuestionList(
    questions: MutableState<List<TopicForm>>, practiceType: String,
    gridBg: Color, hintTextColor: Color,
    stateKey: String, currentIndex: MutableIntState, correctCount: MutableIntState,
    wrongCount: MutableIntState, elapsedSeconds: MutableIntState,
    answerMode: MutableState<Boolean>,
    selectedAnswer: MutableState<String>, showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>, multiSelected: MutableState<MutableSet<String>>,
    collected: MutableState<Boolean>,
) {
    // 题目下标按 6 个一组分块
    val questionBlocks: List<List<Int>> = questions.value.indices.chunked(6)
    // chunked(6) gives six indices per row: 14 questions give rows of 6, 6 and 2. Each row wraps
    // its block in a one-element list and invokes the grid row at position 0, handing over this
    // item scope.
    items(questionBlocks) { block: List<Int> ->
        QuestionGridRow(
            listOf(block), practiceType, gridBg, hintTextColor,
            stateKey, currentIndex, correctCount, wrongCount, elapsedSeconds,
            questions, answerMode, selectedAnswer, showResult, isCorrect, multiSelected,
            collected,
        )(this, 0)
    }
}

// Small callback helpers and the lazy-list item builder for the question screen.
internal fun onBackIconClick(
    navController: NavController,
    practiceType: String,
    subjectType: Int,
    questions: MutableState<List<TopicForm>>,
    answerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState,
    subjectKey: String
) {
    // Passes every argument straight through to exitToResult in the same order. A change to
    // the callee's parameter list must be mirrored here.
    exitToResult(
        navController,
        practiceType,
        subjectType,
        questions,
        answerMode,
        stateKey,
        currentIndex,
        selectedAnswer,
        showResult,
        isCorrect,
        correctCount,
        wrongCount,
        elapsedSeconds,
        subjectKey
    )
}

/**
 * Answer mode lets taps pick options and shows the confirm button.
 */
internal fun enterAnswerMode(mutableState: MutableState<Boolean>) {
    setAnswerMode(mutableState, true)
}

/**
 * Recite mode marks the correct options and shows the explanation. Taps on options are ignored in
 * this mode.
 */
internal fun enterReciteMode(mutableState: MutableState<Boolean>) {
    setAnswerMode(mutableState, false)
}

/**
 * Opens the settings dialog: binds true, leaving only the state to supply.
 */
internal fun openSettings(mutableState: MutableState<Boolean>) {
    setShowSettings(mutableState, true)
}

// Adds a single item to the lazy column that renders the question content.
internal fun addQuestionItem(
    form: TopicForm,
    options: List<Pair<String, String>>,
    currentIndex: MutableIntState,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    practiceType: String,
    subjectType: Int,
    stateKey: String,
    elapsedSeconds: MutableIntState,
    subjectKey: String,
    coroutineScope: CoroutineScope,
    optionBackground: Color,
    textPrimary: Color,
    typeLabel: String,
    fontScale: MutableState<Int>,
    context: Context,
    collected: MutableState<Boolean>,
    textSecondary: Color,
    isJudge: Boolean,
    standardAnswer: String,
    answeredOptionBackground: Color,
    isMulti: Boolean,
    answerMode: MutableState<Boolean>,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    multiSelected: MutableState<MutableSet<String>>,
    questions: MutableState<List<TopicForm>>,
    isCorrect: MutableState<Boolean>,
    autoNext: MutableState<Boolean>,
    lazyColumn: LazyListScope
) {
    // All question content goes into one lazy item, so it is composed and scrolled as a single
    // unit, however many entries `options` has.
    lazyColumn.item {
        // The item lambda supplies the LazyItemScope on which QuestionItemContent is declared.
        QuestionItemContent(
            form,
            options,
            currentIndex,
            correctCount,
            wrongCount,
            practiceType,
            subjectType,
            stateKey,
            elapsedSeconds,
            subjectKey,
            coroutineScope,
            optionBackground,
            textPrimary,
            typeLabel,
            fontScale,
            context,
            collected,
            textSecondary,
            isJudge,
            standardAnswer,
            answeredOptionBackground,
            isMulti,
            answerMode,
            selectedAnswer,
            showResult,
            multiSelected,
            questions,
            isCorrect,
            autoNext
        )
    }
}

// 切换题目的收藏状态并提示结果
fun onCollectClick(question: TopicForm, context: Context, collectStored: MutableState<Boolean>) {
    // The toggle's return value is taken as the new status. It goes into the holder for the icon
    // and into isCollect, which loadCurrentState reads when the question is shown again.
    val collected = SubjectViewModel.toggleCollectStatus(question.id)
    collectStored.value = collected
    question.isCollect = if (collected) 1 else 0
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
    // Taps count only in answer mode before the result is shown. In recite mode or after a reveal,
    // nothing changes.
    if (answerActive.value && !answerSubmitted.value) {
        if (multipleChoice) {
            // Multiple choice toggles the key in the set, then rebuilds the sorted answer. Taps on
            // C then A give "A,C", a second tap on A gives "C", and removing every key gives an
            // empty string.
            if (selectedOptions.value.contains(option)) {
                selectedOptions.value.remove(option)
            } else {
                selectedOptions.value.add(option)
            }
            answerInput.value = selectedOptions.value.sorted().joinToString(",")
        } else {
            // Single choice and true/false replace the answer with the tapped key.
            answerInput.value = option
        }
    }
}

// 已填写答案时才提交
fun onSubmitClick(
    selectedAnswer: MutableState<String>,
    practiceType: String,
    subjectType: Int,
    scope: CoroutineScope,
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
    // Only a non-empty answer is passed on, so taps on the grey confirm button end here.
    if (selectedAnswer.value.isNotEmpty()) {
        submitAnswer(
            practiceType,
            subjectType,
            scope,
            selectedAnswer,
            questions,
            currentIndex,
            isCorrect,
            showResult,
            correctCount,
            wrongCount,
            stateKey,
            elapsedSeconds,
            progressKey,
            autoNext,
            answerMode,
            multiSelected,
            collected
        )
    }
}

@Composable
fun RestoreMessage(savedIndex: MutableIntState) {
    // The saved index is zero-based, and one is added for display.
    Text("检测到您上次练习到第" + (savedIndex.intValue + 1) + "题，是否继续上次的练习？")
}

// 创建继续按钮的点击
@Composable
fun RestoreContinueButton(correctCount: MutableIntState, subjectName: String, questionIndex: Int, submittedCount: MutableIntState, wrongCount: MutableIntState, savedIndex: MutableIntState, keyword: String, currentIndex: MutableIntState, questions: MutableState<List<TopicForm>>, answerInput: MutableState<Boolean>, answerSubmitted: MutableState<String>, selectedOptions: MutableState<Boolean>, answerActive: MutableState<Boolean>, restoreVisible: MutableState<Boolean>) {
    // The handler is remembered against seven of the arguments. The other holders are captured
    // when it is built, and it is rebuilt only when one of those seven changes.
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
    answerInput: MutableState<Boolean>,
    keyword: String,
    answerSubmitted: MutableState<String>,
    selectedOptions: MutableState<Boolean>,
    answerActive: MutableState<Boolean>,
    restoreVisible: MutableState<Boolean>
) {
    // Arguments are forwarded by position, not by name. subjectName becomes continuePractice's
    // subject key, questionIndex its subjectType, currentIndex the saved index it restores from,
    // and correctCount the index holder it writes.
    continuePractice(subjectName, questionIndex, currentIndex, questions, correctCount, submittedCount, wrongCount, savedIndex, answerInput, keyword, answerSubmitted, selectedOptions, answerActive, restoreVisible)
}

// 创建重刷按钮的点击
@Composable
fun RestartButton(startIndex: Int, subjectName: String, keyword: String, chapterName: String, sectionName: String, questionType: String, currentIndex: MutableIntState, correctCount: MutableIntState, submittedCount: MutableIntState, wrongCount: MutableIntState, questions: MutableState<List<TopicForm>>, answerInput: MutableState<String>, answerSubmitted: MutableState<MutableSet<String>>, selectedOptions: MutableState<Boolean>, answerActive: MutableState<Boolean>, showFeedback: MutableState<Boolean>, restoreVisible: MutableState<Boolean>) {
    // The handler is rebuilt only when one of these ten arguments changes; the other holders stay
    // as first captured.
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
    answerSubmitted: MutableState<MutableSet<String>>,
    selectedOptions: MutableState<Boolean>,
    answerActive: MutableState<Boolean>,
    correctCount: MutableIntState,
    submittedCount: MutableIntState,
    wrongCount: MutableIntState,
    showFeedback: MutableState<Boolean>,
    restoreVisible: MutableState<Boolean>
) {
    // Arguments are forwarded by position into restartPractice. startIndex becomes the
    // subjectType, subjectName the practiceType, keyword the state key and chapterName the subject
    // key. sectionName and questionType become the category type and value.
    restartPractice(startIndex, subjectName, keyword, chapterName, sectionName, questionType, questions, currentIndex, answerInput, answerSubmitted, selectedOptions, answerActive, correctCount, submittedCount, wrongCount, showFeedback, restoreVisible)
}

fun dismissRestorePrompt(restoreVisible: MutableState<Boolean>) {
    restoreVisible.value = false
}

fun dismissQuestionList(questionListVisible: MutableState<Boolean>) {
    questionListVisible.value = false
}

@Composable
fun QuestionListCloseButton(questionListVisible: MutableState<Boolean>) {
    // remember has no keys here, so the handler keeps the holder passed on the first composition.
    val onDismissClick = remember { { dismissQuestionList(questionListVisible) } }
    TextButton(onClick = onDismissClick) {  }
}

fun onSummaryDismiss(showSummary: MutableState<Boolean>) {
    showSummary.value = false
}

/**
 * One row of the bottom-sheet grid. It holds the shared state holders and draws the block at the
 * given position of items, with one square cell per question index.
 */
class QuestionGridRow(
    private val items: List<List<Int>>,
    private val practiceType: String,
    private val gridBg: Color,
    private val hintTextColor: Color,
    private val stateKey: String,
    private val currentIndex: MutableIntState,
    private val correctCount: MutableIntState,
    private val wrongCount: MutableIntState,
    private val elapsedSeconds: MutableIntState,
    private val questions: MutableState<List<TopicForm>>,
    private val answerMode: MutableState<Boolean>,
    private val selectedAnswer: MutableState<String>,
    private val showResult: MutableState<Boolean>,
    private val isCorrect: MutableState<Boolean>,
    private val multiSelected: MutableState<MutableSet<String>>,
    private val collected: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // items is indexed by the given position. buildQuestionList passes a one-element list with
        // position 0.
        val rowIndices = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            rowIndices.forEach { questionIndex ->
                val form = questions.value[questionIndex]
                // The answer stored under this practice's mode decides the colour, so clearing or
                // submitting recolours the cell on the next composition.
                val answer = form.getAnswer(modeOf(practiceType))
                val hasAnswer = answer.isNotEmpty()
                val isCur = questionIndex == currentIndex.intValue
                // Cell colour: current question, answered correctly, answered wrongly, unanswered
                val bg = when {
                    // The current question wins over its result, so an answered current question
                    // is still drawn in Primary.
                    isCur -> Primary
                    hasAnswer && form.isCorrectAnswer(answer) -> Success
                    // A stored answer that fails isCorrectAnswer gets a fixed red.
                    hasAnswer -> Color(0xFFF44336)
                    else -> gridBg
                }
                // Coloured cells get white text. Only unanswered cells that are not current use
                // the hint colour.
                val textColor = if (isCur || hasAnswer) Color.White else hintTextColor

                // questionIndex is among the keys, so each cell keeps its own handler across
                // recompositions.
                val onCellClick = remember(
                    stateKey, currentIndex, correctCount, wrongCount,
                    elapsedSeconds, questionIndex, practiceType
                ) {
                    QuestionItemClick(
                        questionIndex, answerMode, stateKey, currentIndex, selectedAnswer,
                        showResult, isCorrect, correctCount, wrongCount, elapsedSeconds,
                        multiSelected, practiceType, questions, collected
                    )
                }

                // weight plus aspectRatio(1f) makes each cell a square one sixth of the row wide.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(bg)
                        .clickable(onClick = onCellClick),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "${questionIndex + 1}",
                        color = textColor,
                        fontSize = 14.sp
                    )
                }
            }
            // Pad short rows so every row has six equal cells
            repeat(6 - rowIndices.size) {
                // For example, a last row of 2 cells gets 4 spacers, which keeps its cells the
                // same size as the full rows above. chunked(6) keeps the count from going
                // negative.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Click handler of one grid cell: it emits jump_to_question with the tapped index. On the question
 * screen the listener of registerJumpAndRestart hears it at once (EventBus calls listeners
 * synchronously) and saves, jumps and loads; the progress page takes the index back to that screen.
 */
private fun QuestionItemClick(
    index: Int,
    answerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState,
    multiSelected: MutableState<MutableSet<String>>,
    practiceType: String,
    questions: MutableState<List<TopicForm>>,
    collected: MutableState<Boolean>
): () -> Unit = {
    EventBus.emit("jump_to_question", index)
}
