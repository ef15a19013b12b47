/*
 * Builds two detail screens that differ only in title text, banner drawable and the tab composable
 * shown under the banner. Each screen stacks a shared private top bar over a column holding a
 * rounded banner image and then the tab content. The caller's NavController is the only state
 * involved. It is handed to the tab content and used by both back paths, which make the same
 * popBackStack call.
 */
package com.syritec.adapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.TextPrimary

@Composable
fun SubjectTwoScreen(navController: NavController) {
    // Routes the system back gesture to the same pop as the on-screen back glyph, so both exits
    // behave alike.
    BackHandler { navController.popBackStack() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        SubjectDetailTopBar(title = "科目二") { navController.popBackStack() }

        // The tab body below scrolls itself, so this column must not scroll too; the top bar stays
        // fixed above the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {

            // FillWidth scales the banner to the padded width and takes its height from the
            // image's aspect ratio. The clip comes after the padding, so the rounded corners apply
            // to the image itself rather than to the padded area.
            Image(
                painter = painterResource(R.drawable.subject2_banner),
                contentDescription = "科目二横幅",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.FillWidth
            )

            // The tab content sits below the banner and gets this screen's NavController.
            SubjectTwoTab(navController)
        }
    }
}

@Composable
fun SubjectThreeScreen(navController: NavController) {
    // Same back handling as SubjectTwoScreen, popping this screen's entry off the shared stack.
    BackHandler { navController.popBackStack() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        SubjectDetailTopBar(title = "科目三") { navController.popBackStack() }

        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {

            // Uses the same padding, clip and scaling as the other banner so both screens line up
            // identically.
            Image(
                painter = painterResource(R.drawable.subject3_banner),
                contentDescription = "科目三横幅",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.FillWidth
            )

            SubjectThreeTab(navController)
        }
    }
}

/**
 * Applies the status bar inset itself, so a screen using this bar needs no inset handling of its
 * own.
 */
@Composable
private fun SubjectDetailTopBar(
    title: String,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The back control is a text glyph in a fixed 42dp square. That square is also the click
        // area, and its width matches the trailing spacer.
        Text(
            text = "‹",
            modifier = Modifier
                .size(42.dp)
                .clickable(onClick = onBack),
            color = TextPrimary,
            fontSize = 32.sp,
            textAlign = TextAlign.Center
        )
        // weight(1f) gives the title all the width left after the two 42dp side slots, so a long
        // title stays between them instead of pushing the spacer out.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // Balances the back button so the title stays centered
        Spacer(modifier = Modifier.width(42.dp))
    }
}
