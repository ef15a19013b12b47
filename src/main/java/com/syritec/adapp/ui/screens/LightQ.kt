/*
 * Runs a night-lighting drill. Eight fixed instructions appear one at a time; the user taps one of
 * five light operations, and the answer is marked, explained and counted. All progress lives in
 * remembered Compose state inside LightSimExamScreen: index selects the instruction, picked locks
 * the options once set, right and wrong accumulate, and finished swaps the question view for a
 * tally. For each instruction the user picks first; the next button then clears picked and
 * advances index, until the last instruction sets finished instead. LightButton is the shared
 * full-width action button.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.Error
import com.syritec.adapp.ui.theme.Success
import com.syritec.adapp.ui.theme.cardBlue
import com.syritec.adapp.ui.theme.cardBorder
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primaryInk
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary

/** 数据结构 */
private data class LightQ(val instruction: String, val correct: Int, val explain: String)

/** 可选的灯光操作；LightQ.correct 是这里的下标。 */
private val LIGHT_OPTIONS = listOf(
    "近光灯",
    "远光灯",
    "远近光交替",
    "左转向灯 + 远近光交替",
    "示廓灯 + 危险报警闪光灯"
)

/** 科目三夜间灯光模拟考试的语音指令，按考场顺序。 */
private val LIGHT_QUESTIONS = listOf(
    LightQ("下面将进行模拟夜间灯光使用考试，请开启前照灯", 0, "夜间行驶先开启前照灯，默认使用近光灯。"),
    LightQ("夜间在没有路灯、照明不良的道路上行驶", 1, "没有路灯或照明不良时视线差，应开启远光灯看清远处路况。"),
    LightQ("夜间同方向近距离跟车行驶", 0, "跟车时用远光会通过后视镜晃到前车驾驶人，应使用近光灯。"),
    LightQ("夜间与机动车会车", 0, "会车时应在距对向来车 150 米以外改用近光灯，避免对方眩目。"),
    LightQ("夜间通过急弯、坡路、拱桥、人行横道或者没有交通信号灯控制的路口", 2, "视线受阻的路段应交替使用远近光灯，提醒对向来车和行人。"),
    LightQ("夜间超越前方车辆", 3, "超车前开启左转向灯，并交替使用远近光灯提示前车，确认安全后再超越。"),
    LightQ("夜间在有路灯、照明良好的道路上行驶", 0, "照明良好时不需要远光，使用近光灯即可。"),
    LightQ("夜间在路边临时停车", 4, "临时停车应开启示廓灯和危险报警闪光灯，提醒后方来车。")
)

/** 灯光模拟考试：逐条听指令、选择灯光操作，答后显示解析，最后统计对错。*/
@Composable
fun LightSimExamScreen(navController: NavController) {
    /**
     * Zero-based position in LIGHT_QUESTIONS. Only the next and retry buttons change it, and next
     * never moves past the last index because the last instruction sets finished instead. Being
     * held with remember, it starts again at 0 whenever this composable leaves and re-enters the
     * composition.
     */
    var index by remember { mutableIntStateOf(0) }
    // The option picked for the current instruction, or -1 before a pick.
    var picked by remember { mutableIntStateOf(-1) }
    /**
     * A pick disables the options, so each instruction adds one to either right or wrong; after
     * all eight, the two sum to 8.
     */
    var right by remember { mutableIntStateOf(0) }
    var wrong by remember { mutableIntStateOf(0) }
    // Set after the last instruction is answered; the tally replaces the question card.
    var finished by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        // The whole header bar is the back target, not just the arrow. Tapping anywhere in it pops
        // the back stack, and the remembered progress goes with this screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF0B1630), Color(0xFF1F3A66))))
                .statusBarsPadding()
                .clickable { navController.popBackStack() }
                .padding(start = 14.dp, top = 12.dp, end = 18.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painter = painterResource(R.drawable.ic_back_left), contentDescription = "返回", modifier = Modifier.size(20.dp), colorFilter = ColorFilter.tint(Color.White))
            Spacer(Modifier.width(12.dp))
            Column {
                Text("灯光模拟", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
                // The header score changes as soon as an option is tapped, before the user reads
                // the explanation.
                Text("答对 $right · 答错 $wrong", fontSize = 10.5.sp, color = Color.White.copy(alpha = 0.60f))
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            // finished replaces the question view entirely; index stays at the last instruction
            // while it is set.
            if (finished) {
                // ========== 最终统计 ==========
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White)
                        .border(1.dp, cardBorder, RoundedCornerShape(20.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("模拟结束", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    Spacer(Modifier.height(12.dp))
                    // The total comes from the list size, so adding an instruction to
                    // LIGHT_QUESTIONS updates both this tally and the progress line without other
                    // edits.
                    Text("共 ${LIGHT_QUESTIONS.size} 题", fontSize = 12.sp, color = textHint)
                    Spacer(Modifier.height(8.dp))
                    Text("答对 $right 题", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Success)
                    Spacer(Modifier.height(4.dp))
                    Text("答错 $wrong 题", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Error)
                }
                Spacer(Modifier.height(16.dp))
                // Retry restores every state variable to its starting value, including picked, so
                // the first instruction reappears with its options enabled and unmarked.
                LightButton("再练一次") { index = 0; picked = -1; right = 0; wrong = 0; finished = false }
            } else {
                // index stays within 0 to size - 1 because the last instruction sets finished
                // instead of incrementing it.
                val question = LIGHT_QUESTIONS[index]
                Text("第 ${index + 1} / ${LIGHT_QUESTIONS.size} 题", fontSize = 11.sp, color = textHint)
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Brush.verticalGradient(listOf(Color(0xFF0B1630), Color(0xFF1F3A66))))
                        .padding(20.dp)
                ) {
                    Text(question.instruction, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White, lineHeight = 25.sp)
                }
                Spacer(Modifier.height(14.dp))
                LIGHT_OPTIONS.forEachIndexed { i, option ->
                    // After a pick the right option turns green and a wrong pick red; further taps
                    // are ignored until the next instruction.
                    val border = when {
                        // Order matters here. The correct-option branch is tested first, so a
                        // right pick shows green, not red. Example: correct is 2 and the user taps
                        // 4; option 2 is green, option 4 is red, and the rest keep cardBorder.
                        picked >= 0 && i == question.correct -> Success
                        picked == i -> Error
                        else -> cardBorder
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .border(1.5.dp, border, RoundedCornerShape(14.dp))
                            .clickable(enabled = picked < 0) {
                                picked = i
                                // Scoring happens at tap time, which is why the header counters
                                // already include this answer.
                                if (i == question.correct) right++ else wrong++
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        // A highlighted option takes its border colour for the text; the others
                        // keep the normal text colour.
                        Text(option, fontSize = 13.5.sp, color = if (border == cardBorder) textPrimary else border)
                    }
                }
                // The feedback card and the next button exist only after a pick, so the user
                // cannot advance without answering.
                if (picked >= 0) {
                    Spacer(Modifier.height(8.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(cardBlue)
                            .padding(14.dp)
                    ) {
                        // On a wrong pick, the message names the correct operation by indexing
                        // LIGHT_OPTIONS with question.correct. For the overtaking instruction,
                        // correct 3 gives 左转向灯 + 远近光交替.
                        Text(
                            if (picked == question.correct) "回答正确" else "回答错误，正确操作：${LIGHT_OPTIONS[question.correct]}",
                            fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                            color = if (picked == question.correct) Success else Error
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(question.explain, fontSize = 12.sp, color = primaryInk.copy(alpha = 0.85f), lineHeight = 19.sp)
                    }
                    Spacer(Modifier.height(14.dp))
                    // last decides the button. On the eighth instruction (index 7), it reads 查看结果
                    // and sets finished instead of moving index.
                    val last = index == LIGHT_QUESTIONS.size - 1
                    LightButton(if (last) "查看结果" else "下一题") {
                        // picked is cleared in both branches, so the next instruction, or the
                        // tally's later retry, starts with enabled, unmarked options.
                        if (last) finished = true else index++
                        picked = -1
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shared action button. The whole 48dp box is the touch target, and onClick is passed straight
 * through.
 */
@Composable
private fun LightButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF1F3A66))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
}
