/*
 * Header row for inner pages: a gradient band under the status bar with a white back icon, a
 * title, an optional subtitle and trailing content supplied by the caller. The click handler sits
 * on the whole row, so a tap anywhere on it pops the back stack.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.heroGradientEnd
import com.syritec.adapp.ui.theme.heroGradientStart

// Header shared by the practice menus, settings and the mock exam: the whole row goes back, as in
// the study plan screen. trailing sits at the row's end (the exam's countdown).
@Composable
internal fun MenuHeader(navController: NavController, title: String, subtitle: String? = null, trailing: @Composable RowScope.() -> Unit = {}) {
    // clickable comes after statusBarsPadding, so the status-bar strip is outside the tap area.
    // The inner padding that follows is inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(heroGradientStart, heroGradientEnd)))
            .statusBarsPadding()
            .clickable { navController.popBackStack() }
            .padding(start = 14.dp, top = 12.dp, end = 18.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back icon is tinted white to stand out on the gradient.
        Image(painter = painterResource(R.drawable.ic_back_left), contentDescription = "返回", modifier = Modifier.size(20.dp), colorFilter = ColorFilter.tint(Color.White))
        Spacer(Modifier.width(12.dp))
        // The weighted column takes all spare width, which pushes trailing to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
            // With a null subtitle, only the title is shown.
            subtitle?.let { Text(it, fontSize = 10.5.sp, color = Color.White.copy(alpha = 0.60f)) }
        }
        // Trailing content sits inside the clickable row, so a tap on it also pops unless it
        // handles the click itself.
        trailing()
    }
}
