package com.syritec.adapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.AnswerStateManager
import com.syritec.adapp.ui.theme.PageBackground
import com.syritec.adapp.ui.theme.TextSecondary
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.viewmodel.SubjectViewModel
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuestionScreen(
    navController: NavController,
    practiceType: String,
    subjectType: Int,
    catType: String = "",
    catValue: String = "",
    stateKey: String = ""
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var questions by remember { mutableStateOf<List<TopicForm>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Index, counters, elapsed time and the initialized flag use rememberSaveable, so they survive
    // activity recreation. The question list and per-question view state use plain remember and
    // are rebuilt.
    var currentIndex by rememberSaveable { mutableIntStateOf(0) }
    var correctCount by rememberSaveable { mutableIntStateOf(0) }
    var wrongCount by rememberSaveable { mutableIntStateOf(0) }
    var elapsedSeconds by rememberSaveable { mutableIntStateOf(0) }
    var initialized by rememberSaveable { mutableStateOf(false) }
    var selectedAnswer by remember { mutableStateOf("") }
    var showResult by remember { mutableStateOf(false) }
    var isCorrect by remember { mutableStateOf(false) }
    var answeredSet by remember { mutableStateOf<Set<Int>>(mutableSetOf()) }
    var trackProgress by remember { mutableStateOf(true) }
    var showAnswerSheet by remember { mutableStateOf(false) }
    var collected by remember { mutableStateOf(false) }
    var showContinueDialog by remember { mutableStateOf(false) }
    var pendingContinueIndex by remember { mutableIntStateOf(0) }
    var showSettings by remember { mutableStateOf(false) }
    // Settings are read from Prefs once when the screen enters composition. Defaults are auto-next
    // off, font scale 50 and the standard theme.
    var autoNext by remember { mutableStateOf(Prefs.getBoolean("setting_auto_next", false)) }
    var fontScale by remember { mutableStateOf(Prefs.getInt("setting_font_scale", 50)) }
    var theme by remember { mutableStateOf(Prefs.getString("setting_theme", "standard")) }

    // Any theme value other than "night" or "eye" falls back to the standard colours.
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
    val textPrimary = Color(if (isNight) 0xFFE5E5EA else 0xFF1A1A1A)
    val textSecondary = Color(if (isNight) 0xFF9A9AA0 else 0xFF666666)
    val textHint = Color(if (isNight) 0xFF8E8E93 else 0xFF999999)
    val dividerColor = if (isNight) Color(0xFF3A3A3C) else Color(0xFFEEEEEE)
    val chipBackground = if (isNight) Color(0xFF3A3A3C) else Color(0xFFF0F0F0)

    val sheetState = rememberBottomSheetScaffoldState()

    // Category practice adds catValue, so each category keeps its own saved progress under a
    // separate key.
    val stateKeyFull = if (practiceType == "category") {
        "$practiceType/$catValue"
    } else practiceType
    // The same key is used both to look up and to clear saved progress.
    val stateKeyGen = AnswerStateManager.generatePracticeStateKey(stateKeyFull, subjectType)

    // Restores the saved answer of the current question into the screen state
    fun loadCurrentState() {
        // Returns without touching state when the index is out of range, including while the list
        // is still empty.
        val current = questions.getOrNull(currentIndex) ?: return
        val saved = current.getAnswer(modeOf(practiceType))
        selectedAnswer = saved
        showResult = saved.isNotEmpty()
        // A question with no saved answer is never counted as correct.
        isCorrect = saved.isNotEmpty() && saved == current.decodedStandardAnswer()
        // The collected mark is reset on every question switch.
        collected = false
    }

    BackHandler {
        navController.popBackStack()
    }

    // Load data first
    LaunchedEffect(Unit) {
        // On recreation initialized is already true and the question list was lost. Reusing
        // SubjectViewModel.currentPracticeQuestions keeps the same order, so the restored
        // currentIndex points at the same question. The fallback reload draws a fresh random
        // subset instead.
        if (initialized) {
            // Recreated screen: reuse the question list of the running practice
            if (SubjectViewModel.currentPracticeQuestions.isNotEmpty()) {
                questions = SubjectViewModel.currentPracticeQuestions
            } else {
                val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
                val limit = questionLimitFor(practiceType)
                // A limit of zero or less means no cap, and the whole loaded list is used in
                // loaded order.
                questions = if (limit > 0 && loaded.size > limit) {
                    loaded.shuffled().take(limit)
                } else {
                    loaded
                }
                SubjectViewModel.currentPracticeQuestions = questions
            }
            loading = false
            loadCurrentState()
            return@LaunchedEffect
        }
        // The flag is set before the suspending load, so a recreation during loading takes the
        // reuse branch rather than starting over.
        initialized = true
        val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
        val limit = questionLimitFor(practiceType)
        // Questions that already have an answer come first; the rest are shuffled behind them
        questions = if (limit > 0 && loaded.size > limit) {
            val mode = modeOf(practiceType)
            val answered = loaded.filter { it.getAnswer(mode).isNotEmpty() }
            val unanswered = loaded.filter { it.getAnswer(mode).isEmpty() }
            val pool = answered + unanswered.shuffled()
            pool.take(limit)
        } else {
            loaded
        }
        // The list is shared so that a recreated screen can reuse exactly this selection.
        SubjectViewModel.currentPracticeQuestions = questions
        loading = false
        // Check if we have saved answer state to continue
        if (questions.isNotEmpty()) {
            val checkedIndex = AnswerStateManager.checkContinuePractice(stateKeyGen)
            // Index 0 gives nothing to resume, and an index at or past the end cannot address this
            // list, which may be shorter after trimming. Either case starts from the first
            // question without asking.
            if (checkedIndex != null && checkedIndex > 0 && checkedIndex < questions.size) {
                pendingContinueIndex = checkedIndex
                showContinueDialog = true
            } else {
                currentIndex = 0
                loadCurrentState()
            }
        }
    }

    LaunchedEffect(Unit) {
        while (true) {
            // The timer only runs while this screen is composed. Because elapsedSeconds is
            // saveable, a restarted effect continues from the saved count.
            delay(1000)
            elapsedSeconds++
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // Returning early also skips every dialog below until loading finishes.
    if (loading) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator(color = Color(0xFF008A00))
        }
        return
    }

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

    // The list is non-empty here, and currentIndex is only ever set to values inside its bounds.
    val form = questions[currentIndex]
    // Topic type 3 is shown as multiple choice and 1 as true/false. Any other value is treated as
    // single choice.
    val isMulti = form.topicType == 3
    val isJudge = form.topicType == 1
    val options = if (isJudge) form.judgeOptions() else form.decodedOptions()
    val isLast = currentIndex == questions.size - 1
    val standardAnswer = form.decodedStandardAnswer()
    val typeLabel = when {
        isMulti -> "多选"
        isJudge -> "判断"
        else -> "单选"
    }

    BottomSheetScaffold(
        scaffoldState = sheetState,
        sheetPeekHeight = 96.dp,
        sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        sheetContainerColor = pageBackground,
        sheetShadowElevation = 12.dp,
        sheetDragHandle = null,
        sheetContent = {
            Spacer(Modifier.height(12.dp))
        }
    ) { padding ->
        // 主体内容
        Column(Modifier.fillMaxSize()) {
            Text("$typeLabel $standardAnswer")
            options.forEach { option ->
                Text(option.toString())
            }
        }
    }

    // Continue practice dialog
    if (showContinueDialog) {
        AlertDialog(
            onDismissRequest = { showContinueDialog = false },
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
                        currentIndex = pendingContinueIndex
                        loadCurrentState()
                    },
                    shape = RoundedCornerShape(8.dp)
                ) { Text("继续练习") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showContinueDialog = false
                    AnswerStateManager.clearStateByStateKey(stateKeyGen)
                    currentIndex = 0
                }) {
                    Text("重新开始", color = TextSecondary)
                }
            }
        )
    }

    // Answer sheet dialog
    if (showAnswerSheet) {
        AlertDialog(
            onDismissRequest = { showAnswerSheet = false },
            title = { Text("答题卡", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = {
                Column {
                    // Chips are laid out five per row, so 12 questions give rows of 5, 5 and 2.
                    questions.indices.chunked(5).forEach { row ->
                        Row {
                            row.forEach { index ->
                                Box(
                                    modifier = Modifier
                                        .padding(4.dp)
                                        .background(chipBackground, RoundedCornerShape(8.dp))
                                        .clickable {
                                            // The index must change before loadCurrentState runs,
                                            // since that function reads currentIndex.
                                            currentIndex = index
                                            showAnswerSheet = false
                                            loadCurrentState()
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
        Dialog(
            onDismissRequest = { showSettings = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackground),
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .padding(16.dp)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(
                        "设置",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = textPrimary
                    )
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "自动下一题",
                            fontSize = 13.sp,
                            color = textPrimary,
                            modifier = Modifier.weight(1f)
                        )
                        // The change only lives in this screen's state. Nothing here writes it
                        // back to Prefs.
                        Switch(checked = autoNext, onCheckedChange = { autoNext = it })
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("主题", fontSize = 13.sp, color = textHint)
                    Row {
                        listOf("standard" to "标准", "eye" to "护眼", "night" to "夜间").forEach { (key, label) ->
                            TextButton(onClick = { theme = key }) {
                                Text(label, color = if (theme == key) textPrimary else textHint)
                            }
                        }
                    }
                }
            }
        }
    }
}
