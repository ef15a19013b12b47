/*
 * Shows a finished practice run from the counts passed in: a card with the accuracy, four figures
 * and the time spent, then a button that returns. Answered and accuracy are derived here. Total is
 * shown as given and plays no part in either. The header row and the button both only pop the back
 * stack.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.syritec.adapp.ui.theme.Error
import com.syritec.adapp.ui.theme.PageBackground
import com.syritec.adapp.ui.theme.Primary
import com.syritec.adapp.ui.theme.Success
import com.syritec.adapp.ui.theme.TextPrimary
import com.syritec.adapp.ui.theme.TextSecondary

// 练习结果：题量、答对、答错、正确率和用时（time 为秒）。
// The question screen is popped off before this page opens, so going back leaves the practice.
@Composable
fun PracticeResultScreen(
    navController: NavController,
    practiceType: String,
    subjectType: Int,
    total: Int,
    correct: Int,
    wrong: Int,
    time: Int
) {
    // Only right and wrong answers count as answered. Example: 7 right and 3 wrong gives 70%; 2
    // right and 1 wrong gives 200 / 3 = 66% by integer division.
    val answered = correct + wrong
    // Accuracy over the answered questions, rounded down; 0 when nothing was answered
    val accuracy = if (answered > 0) correct * 100 / answered else 0

    Column(Modifier.fillMaxSize().background(PageBackground)) {
        // A white header whose whole row is the back button; unlike MenuHeader, it has no gradient
        // and leaves the icon untinted.
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).statusBarsPadding()
                .clickable { navController.popBackStack() }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painter = painterResource(R.drawable.ic_back_left), contentDescription = "返回", modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Text("练习结果", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(16.dp))
                .background(Color.White).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Subject suffix: 4 gives 科四, and any other value gives 科一.
            Text(titleOf(practiceType) + if (subjectType == 4) " · 科四" else " · 科一", color = TextSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            Text("$accuracy%", color = Primary, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            Text("正确率", color = TextSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(20.dp))
            // SpaceEvenly spreads the four figures across the card width; 答对 and 答错 take the
            // Success and Error colours.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                ResultFigure("题量", "$total", TextPrimary)
                ResultFigure("已答", "$answered", TextPrimary)
                ResultFigure("答对", "$correct", Success)
                ResultFigure("答错", "$wrong", Error)
            }
            Spacer(Modifier.height(16.dp))
            // Splits the seconds into minutes and zero-padded seconds, so 125 shows 用时 2分05秒.
            // Minutes are not capped, so 3600 shows 60分00秒.
            Text("用时 %d分%02d秒".format(time / 60, time % 60), color = TextSecondary, fontSize = 14.sp)
        }

        // Does the same as the header row.
        Button(
            onClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Primary)
        ) { Text("返回", fontSize = 16.sp) }
    }
}

/**
 * Value above label, both centred; only the value carries the colour passed in.
 */
@Composable
private fun ResultFigure(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = TextSecondary, fontSize = 12.sp)
    }
}
