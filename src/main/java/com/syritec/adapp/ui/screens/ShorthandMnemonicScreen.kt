/*
 * Shows the 速记口诀 page as a title bar with a back arrow above an embedded web page. The address
 * comes from ShorthandMnemonicPage.shorthandUrl(). It is URL-encoded and passed to WebViewScreen
 * with the same title. The only thing this screen uses is the NavController, for going back.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.textPrimary
import java.net.URLEncoder

/** 速记口诀 h5 页：标题栏下是 WebViewScreen，地址取自 ShorthandMnemonicPage。 */
@Composable
fun ShorthandMnemonicScreen(navController: NavController) {
    // The white background is applied before statusBarsPadding, so the status-bar strip is white
    // too and the content starts just below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The ‹ glyph is the back button: popBackStack removes this destination and returns to
            // whatever opened it.
            Text(
                text = "‹",
                modifier = Modifier.size(42.dp).clickable { navController.popBackStack() },
                color = textPrimary, fontSize = 32.sp, textAlign = TextAlign.Center
            )
            Text(
                text = "速记口诀", modifier = Modifier.weight(1f), color = textPrimary,
                fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
            // A 42.dp spacer matches the 42.dp back button, so the weighted title is centred
            // across the whole row, not only in the space right of the arrow.
            Spacer(modifier = Modifier.width(42.dp))
        }
        // WebViewScreen decodes the address it is given, so it is handed over encoded.
        WebViewScreen(navController, URLEncoder.encode(ShorthandMnemonicPage.shorthandUrl(), "UTF-8"), "速记口诀")
    }
}
