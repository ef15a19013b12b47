/*
 * Shows the current practice's questions as rows of six numbered cells and returns to the question
 * screen with the user's choice. The question list is read once from
 * SubjectViewModel.currentPracticeQuestions, and its indices are chunked into the rows that the
 * LazyColumn renders through the grid object. A cell tap arrives as a jump_to_question event that
 * this screen itself listens for. Both that event and the 重新开始 button go through backWith, which
 * stores one event and pops the back stack; the stored event is emitted from onDispose, once the
 * question screen is listening again.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.PageBackground
import com.syritec.adapp.ui.theme.Primary
import com.syritec.adapp.ui.theme.TextHint
import com.syritec.adapp.ui.theme.TextPrimary
import com.syritec.adapp.ui.theme.TextSecondary
import com.syritec.adapp.util.EventBus
import com.syritec.adapp.viewmodel.SubjectViewModel

// 答题进度：当前练习的题号格子。点格子跳到那一题，"重新开始" 重做本次练习，都回到答题页。
@Composable
fun QuestionProgressScreen(
    navController: NavController,
    practiceType: String,
    subjectType: Int,
    currentIndex: Int
) {
    // The grid reads the list and the index; a tapped cell only emits jump_to_question, so the
    // other holders the grid class takes are this page's own and stay unused.
    val questions = remember { mutableStateOf(SubjectViewModel.currentPracticeQuestions) }
    val index = remember { mutableIntStateOf(currentIndex) }
    val count = remember { mutableIntStateOf(0) }
    val flag = remember { mutableStateOf(false) }
    // Row k holds indices 6k to 6k+5. For example, 100 questions give 17 rows, with the last
    // holding 96 to 99, and an empty list gives no rows. The rows are remembered without a key, so
    // they follow the list as first read.
    val rows = remember { questions.value.indices.chunked(6) }
    val grid = QuestionGridRow(
        rows, practiceType, Color(0xFFF0F0F0), TextHint, "", index, count, count, count,
        questions, flag, remember { mutableStateOf("") }, flag, flag,
        remember { mutableStateOf<MutableSet<String>>(mutableSetOf()) }, flag
    )

    // The question screen leaves composition while this page is shown, and its listeners with it.
    // The chosen event is therefore sent when this page is disposed, after going back, when the
    // question screen is composed and listening again.
    val pending = remember { mutableStateOf<Pair<String, Any?>?>(null) }
    fun backWith(event: String, data: Any?) {
        // Only the first choice counts: a second tap or 重新开始 before the page leaves neither
        // replaces the stored event nor pops another back-stack entry.
        if (pending.value == null) {
            pending.value = event to data
            navController.popBackStack()
        }
    }
    DisposableEffect(Unit) {
        // Only an Int payload is taken as a question index; anything else is ignored.
        val onJump: (Any?) -> Unit = { data -> if (data is Int) backWith("jump_to_question", data) }
        EventBus.on("jump_to_question", onJump)
        onDispose {
            EventBus.off("jump_to_question", onJump)
            // off runs before emit, so this page's own listener does not catch a stored
            // jump_to_question.
            pending.value?.let { (event, data) -> EventBus.emit(event, data) }
        }
    }

    Column(Modifier.fillMaxSize().background(PageBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow pops without storing an event, so nothing is emitted on leaving.
            Image(
                painter = painterResource(R.drawable.ic_back_left), contentDescription = "返回",
                modifier = Modifier.size(20.dp).clickable { navController.popBackStack() }
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "答题进度", modifier = Modifier.weight(1f), color = TextPrimary,
                fontSize = 17.sp, fontWeight = FontWeight.Bold
            )
            Text(
                "重新开始", color = Primary, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(4.dp))
                    .clickable { backWith("restart_practice", null) }.padding(4.dp)
            )
        }
        // currentIndex is 0-based, so index 0 shows as 第1题.
        Text(
            "${titleOf(practiceType)} · 第${currentIndex + 1}题 / 共${questions.value.size}题",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = TextSecondary, fontSize = 13.sp
        )
        // weight(1f) gives the list the height left under the top bar and summary, so only the
        // grid scrolls.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // One item per row of six question numbers, keyed by the row's first index
            items(
                rows.size,
                key = ItemKeyLambda({ (it as List<*>).first() as Any }, rows),
                contentType = ItemContentTypeLambda({ "row" }, rows)
            ) { grid(this, it) }
        }
    }
}
