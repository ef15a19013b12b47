package com.syritec.adapp.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import coil.compose.rememberAsyncImagePainter
import com.syritec.adapp.R
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.ui.theme.Error
import com.syritec.adapp.ui.theme.GradientEnd
import com.syritec.adapp.ui.theme.GradientStart
import com.syritec.adapp.ui.theme.Success
import com.syritec.adapp.ui.theme.TextPrimary
import com.syritec.adapp.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

// 题目内容组件：题目标签和内容、题目图片、收藏按钮、选项、确认提交按钮和解析
@Composable
private fun LazyItemScope.QuestionItemContent(
    form: TopicForm,
    options: List<Pair<String, String>>,
    indexState: MutableIntState,
    countState: MutableIntState,
    hintState: MutableIntState,
    label: String,
    index: Int,
    label1: String,
    scoreState: MutableIntState,
    label2: String,
    scope: CoroutineScope,
    defaultOptionBg: Color,
    textPrimary: Color,
    typeLabel: String,
    textScaleState: MutableState<Int>,
    context: Context,
    favoriteState: MutableState<Boolean>,
    textSecondary: Color,
    isJudge: Boolean,
    correctAnswerStr: String,
    answeredOptionBg: Color,
    multiSelect: Boolean,
    submittedState: MutableState<Boolean>,
    selectedState: MutableState<String>,
    showAnswerState: MutableState<Boolean>,
    resultState: MutableState<Boolean>,
    progressState: MutableState<Int>,
    isCorrectState: MutableState<Boolean>,
    dialogState: MutableState<Boolean>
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
        Spacer(modifier = Modifier.width(10.dp))
        // 题目内容
        Text(
            text = form.decodedTopic(),
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = (16 + textScale(textScaleState) / 100f * 10).sp,
            fontWeight = FontWeight.Medium,
            lineHeight = (24 + textScale(textScaleState) / 100f * 12).sp
        )
    }

    // 题目图片（如果有且是有效的URL）
    val topicImg = form.decodedTopicImg()
    // Only strings starting with "http" are loaded, which covers both http and https. Anything
    // else shows no image and no spacer.
    if (topicImg.isNotEmpty() && topicImg.startsWith("http")) {
        Spacer(modifier = Modifier.height(14.dp))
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
                .clickable { onFavoriteClick(form, context, favoriteState) }
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon follows favoriteState, which the row's click handler passes to
            // onFavoriteClick.
            Image(
                painter = painterResource(if (isFavorite(favoriteState)) R.drawable.ic_collect else R.drawable.ic_un_collect),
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

    // Options are (key, text) pairs drawn in list order. The key is both the shown label and the
    // value matched against answers.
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
            // Judge questions key their options A/B while the answer string holds 对/错, so A maps
            // to 对 and B to 错 before matching. Any other key is compared unchanged. For example,
            // answer "错" marks option B.
            correctAnswerStr.split(",").contains(convertedKey)
        } else {
            // The answer string may list several keys joined by commas. For example, "A,C" marks
            // options A and C. Matching is on whole keys, so "A" never matches "AB", and an empty
            // answer string matches no option.
            correctAnswerStr.split(",").contains(key)
        }

        // Before submission the "selected" flag mirrors the correct options, so the green border
        // falls on the right answers. Afterwards it reflects only what the user picked in
        // selectedState.
        val isUserSelected = if (!isSubmitted(submittedState)) {
            isCorrectOption
        } else {
            // selectedState holds the picked keys joined by commas, the same format as the answer
            // string.
            selectedAnswers(selectedState).split(",").contains(key)
        }

        // 选项背景颜色
        val optionBgColor: Color = when {
            // 提交前：正确答案有绿色背景（高亮框显示）
            !isSubmitted(submittedState) && isCorrectOption -> Color(0xFFE6F7EE)
            // Once the answer is shown, every option gets the same answeredOptionBg. Right and
            // wrong are then told apart only by text colour and badge.
            isSubmitted(submittedState) -> when {
                isShowingAnswer(showAnswerState) -> answeredOptionBg
                // 已选中的选项
                isUserSelected -> Color(0xFFE9F5E4)
                else -> defaultOptionBg
            }
            else -> defaultOptionBg
        }

        // 选项文字颜色
        val optionTextColor: Color = when {
            // 提交前：正确答案绿色文字
            !isSubmitted(submittedState) && isCorrectOption -> Success
            // The correct case is tested first, so a selected correct option is green, never red.
            isSubmitted(submittedState) && isShowingAnswer(showAnswerState) && isCorrectOption -> Success
            // Red text only for an option the user picked that is not in the answer, and only
            // after the answer is shown.
            isSubmitted(submittedState) && isShowingAnswer(showAnswerState) && isUserSelected && !isCorrectOption -> Error
            else -> textPrimary
        }

        // 选项图标
        val showCorrectIcon = isSubmitted(submittedState) && isShowingAnswer(showAnswerState) && isCorrectOption
        val showWrongIcon = isSubmitted(submittedState) && isShowingAnswer(showAnswerState) && isUserSelected && !isCorrectOption
        // Before submission, correct options carry the correct badge as a highlight, matching
        // their green text and background.
        val showHighlightIcon = !isSubmitted(submittedState) && isCorrectOption

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clip(RoundedCornerShape(18.dp))
                .border(
                    width = 1.5.dp,
                    color = if (isUserSelected) Color(0xFF008A00) else Color.Transparent,
                    shape = RoundedCornerShape(18.dp)
                )
                .background(optionBgColor)
                .clickable {
                    // multiSelect and the current state flags are passed on every tap, including
                    // before submission.
                    onOptionClick(multiSelect, key, submittedState, showAnswerState, resultState, selectedState)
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
                Image(
                    painter = painterResource(
                        when {
                            // showCorrectIcon and showWrongIcon exclude each other. The
                            // surrounding check guarantees one of the three flags is set, so the
                            // else branch is never reached.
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
    // The confirm button appears only while submittedState is true and the answer is not yet
    // shown. It disappears once showAnswerState turns true.
    if (isSubmitted(submittedState) && !isShowingAnswer(showAnswerState)) {
        // 确认提交按钮
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(
                    brush = if (selectedAnswers(selectedState).isNotEmpty()) {
                        // A gradient when at least one option is picked. Grey means selectedState
                        // is empty.
                        androidx.compose.ui.graphics.Brush.linearGradient(
                            colors = listOf(GradientStart, GradientEnd)
                        )
                    } else {
                        androidx.compose.ui.graphics.SolidColor(Color(0xFFCCCCCC))
                    }
                )
                .clickable {
                    // Every piece of quiz state is handed over, so the submit handler can update
                    // score, progress, index and the flags that switch this item into answer
                    // display.
                    onSubmitClick(
                        selectedState, label, index, scope, progressState, indexState, isCorrectState,
                        showAnswerState, countState, hintState, label1, scoreState, label2, dialogState,
                        submittedState, resultState, favoriteState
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
    if (!isSubmitted(submittedState) || (isShowingAnswer(showAnswerState) && isSubmitted(submittedState))) {
        // The explanation panel shows before submission and after the answer is revealed. It is
        // hidden in between, while the confirm button is visible.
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
            if (isSubmitted(submittedState)) {
                // The right or wrong verdict appears only after submission. Before that the panel
                // shows just the answer and analysis.
                Text(
                    text = if (isCorrect(isCorrectState)) "✓ 回答正确" else "✗ 回答错误",
                    color = if (isCorrect(isCorrectState)) Success else Error,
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
            // The analysis line and its spacer are skipped when the analysis text is empty.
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
