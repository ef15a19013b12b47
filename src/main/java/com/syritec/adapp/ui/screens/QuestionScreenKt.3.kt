package com.syritec.adapp.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import kotlinx.coroutines.CoroutineScope

// Bottom sheet content of the question screen: the previous/next navigation row,
// the answer stats, the progress entry and the question list.
@Composable
private fun ColumnScope.QuestionSheetContent(
    dividerColor: Color,
    topicId: String,
    itemColor: Color,
    progressColor: Color,
    quizId: String,
    index: MutableIntState,
    correctState: MutableIntState,
    wrongState: MutableIntState,
    skippedState: MutableIntState,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    sessionId: String,
    topicIndex: Int,
    navController: NavController,
    isReviewMode: Boolean,
    context: Context,
    selectedOption: MutableState<Any?>,
    answerResults: MutableState<Any?>,
    attemptCount: MutableState<Any?>,
    wrongAnswers: MutableState<Any?>,
    flagged: MutableState<Any?>,
    questions: MutableState<List<TopicForm>>,
    answers: MutableState<Any?>,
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
                        // Both navigation columns use weight(1f), so previous and next split the
                        // width left over by the stats and the progress entry equally. They stay
                        // the same size whatever the counts show.
                        goToPreviousQuestion(
                            index,
                            selectedOption,
                            quizId,
                            answerResults,
                            attemptCount,
                            wrongAnswers,
                            correctState,
                            wrongState,
                            skippedState,
                            flagged,
                            topicId,
                            questions,
                            answers
                        )
                    }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The image repeats the visible label as its content description, so screen
                // readers announce the button even without the text below.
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
                    // The number comes from the state holder rather than a snapshot parameter. It
                    // therefore shows the value current at this composition.
                    Text(
                        "${correctCount(correctState)}",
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
                        "${wrongCount(wrongState)}",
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
                    .clickable { toggleProgressSheet(scope, scaffoldState) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The whole column is the tap target, icon and count together. Its clip, clickable
                // and padding follow the same order as the clear button. The coroutine scope is
                // passed on because showing or hiding a BottomSheetScaffoldState sheet is done
                // through suspend calls.
                Image(
                    painter = painterResource(R.drawable.ic_progress_menu),
                    contentDescription = "答题进度",
                    modifier = Modifier.size(22.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(2.dp))
                // The index is zero-based and is shown one-based, so index 4 of a 20-question list
                // reads "5/20". The total is taken from the current questions list, so it follows
                // that state when the list changes.
                Text(
                    "${currentIndex(index) + 1}/${currentQuestions(questions).size}",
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
                        // session id and the review flag. Leaving the screen can therefore start
                        // from this button only.
                        goToNextQuestion(
                            isReviewMode, context, selectedOption, attemptCount, navController,
                            topicId,
                            topicIndex,
                            quizId, index, answerResults, wrongAnswers, correctState, wrongState,
                            skippedState,
                            sessionId, questions, flagged, answers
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

        // The same 14dp sits above and below the progress header, keeping it centred between the
        // divider and the list.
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
            // clip comes before clickable so the press ripple stays inside the rounded corners.
            // padding comes after clickable, so the 4dp around the text is also part of the tap
            // area.
            Text(
                text = "清空做题记录",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable {
                        // This gets the same state holders as the list and the navigation buttons.
                        // The counters, the highlighted question and the rows then all change
                        // together.
                        clearRecords(
                            topicIndex,
                            topicId,
                            quizId,
                            sessionId,
                            context,
                            questions,
                            correctState,
                            wrongState,
                            index,
                            answerResults,
                            flagged,
                            attemptCount,
                            wrongAnswers,
                            answers
                        )
                    }
                    .padding(4.dp),
                color = Color(0xFF008A00),
                fontSize = 14.sp
            )
        }

        Spacer(Modifier.height(14.dp))

        // ── 题目列表 ──
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // Passes this LazyListScope so buildQuestionList can add the rows itself; it only
            // works when called inside the LazyColumn content block. The list's weight(1f) gives
            // it whatever height the sheet has left after the rows above, so it scrolls inside the
            // two-thirds-height sheet instead of pushing the header off screen.
            buildQuestionList(
                questions,
                topicId,
                itemColor,
                progressColor,
                quizId,
                index,
                correctState,
                wrongState,
                skippedState,
                selectedOption,
                answerResults,
                attemptCount,
                wrongAnswers,
                flagged,
                answers,
                this
            )
        }
    }
}
