package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syritec.adapp.data.model.TopicForm

/**
 * Draws one row of the question grid and hands every cell the quiz state shared with the rest of
 * the screen.
 */
class QuestionItemContent(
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
    private val answerMode: MutableState<String>,
    private val selectedAnswer: MutableState<String?>,
    private val showResult: MutableState<Boolean>,
    private val isCorrect: MutableState<Boolean>,
    private val multiSelected: MutableState<Set<String>>,
    private val collected: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Each entry lists the question indices for one row. Rows of up to six fill evenly; a
        // longer row gets no spacers, since repeat with a negative count runs zero times.
        val rowIndices = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            rowIndices.forEach { liIdx ->
                val form = questions.value[liIdx]
                // An empty answer for the current practice mode means the question is unanswered.
                val answer = form.getAnswer(modeOf(practiceType))
                val hasAnswer = answer.isNotEmpty()
                // The current question is highlighted even if it was already answered, because
                // this check comes first in the colour choice.
                val isCur = liIdx == currentIndex.intValue
                // Cell colour: current question, answered correctly, answered wrongly, unanswered
                val bg = when {
                    isCur -> Color(0xFF008A00)
                    hasAnswer && form.isCorrectAnswer(answer) -> Color(0xFF25C27D)
                    hasAnswer -> Color(0xFFF44336)
                    else -> gridBg
                }
                val textColor = if (isCur || hasAnswer) Color.White else hintTextColor

                // Keyed on the cell's index, so each cell keeps its own click handler across
                // recompositions.
                val qClick = remember(
                    stateKey, currentIndex, correctCount, wrongCount,
                    elapsedSeconds, liIdx, practiceType
                ) {
                    QuestionItemClick(
                        liIdx, answerMode, stateKey, currentIndex, selectedAnswer,
                        showResult, isCorrect, correctCount, wrongCount, elapsedSeconds,
                        multiSelected, practiceType, questions, collected
                    )
                }

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(bg)
                        .clickable(onClick = qClick),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "${liIdx + 1}",
                        color = textColor,
                        fontSize = 14.sp
                    )
                }
            }
            // Pad short rows so every row has six equal cells
            repeat(6 - rowIndices.size) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
