package com.syritec.adapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.syritec.adapp.data.model.PracticeMode
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.viewmodel.SubjectViewModel

/**
 * An unrecognised practiceType loads order practice. "wrong" and "collect" ignore subjectType, and
 * the four Choice500 types pass their own name on as the list key.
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
            // For "type", catValue is parsed as an Int and a non-numeric value becomes 0. Any
            // other catType falls back to order practice.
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
 * Several types share a mode: "choice" reuses HIGH and "random" reuses SPRINT, while "wrong",
 * "collect", "simulation" and unknown types all get ORDER. Keep this in step with loadQuestions
 * when adding a type.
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
 * Order and category return -1, not a count. High and choice allow 300, and every other type,
 * unknown ones included, gets 100.
 */
private fun questionLimitFor(practiceType: String): Int = when (practiceType) {
    "order" -> -1
    "category" -> -1
    "high" -> 300
    "choice" -> 300
    else -> 100
}

/**
 * Unknown types get the generic "练习" title, so a new type needs an entry here as well as in
 * loadQuestions and modeOf.
 */
private fun titleOf(practiceType: String): String = when (practiceType) {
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

private fun setTopicList2(state: androidx.compose.runtime.MutableState<List<TopicForm>>, value: List<TopicForm>) {
    state.value = value
}

internal fun setIntState9(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntState13(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntState17(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntState21(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setStringState28(state: androidx.compose.runtime.MutableState<String>, value: String) {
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
    QuestionScreen(controller, type, st, catType, catValue, entryMode)
}

@Composable
internal fun questionScreenContent84(controller: NavController, type: String, st: Int, catType: String,
    catValue: String, entryMode: String) {
    QuestionScreen(controller, type, st, catType, catValue, entryMode)
}

@Composable
internal fun questionScreenContent186(controller: NavController, type: String, st: Int, catType: String,
    catValue: String, entryMode: String) {
    QuestionScreen(controller, type, st, catType, catValue, entryMode)
}

// ==================== ThemeChip 主题按钮 ====================

@Composable
internal fun themeChipContent191(text: String, subText: String, color: String, onClick: (String) -> Unit, modifier: Modifier) {
    ThemeChip(text, subText, color, onClick, modifier)
}
