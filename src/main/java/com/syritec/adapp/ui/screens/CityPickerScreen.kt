/*
 * Shows the question-bank cities from the cities string array as a scrolling list, under a line
 * naming the city currently stored in Prefs. Each name becomes a Region. That one regions list is
 * handed to CityItemContent for row content and to ItemKeyAt and ItemContentTypeAt for keys and
 * content types, so index, key and row all point at the same entry. A remembered guard lets only
 * the first pick through, and the header arrow only pops the screen.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.R
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary
import com.syritec.adapp.util.Prefs

/**
 * 题库城市；name 即写入 Prefs "home_city" 的值。
 */
data class Region(val name: String)

/** 城市选择：列表来自 res/values/arrays.xml 的 cities，点选一项即切换题库城市并返回。 */
@Composable
fun CityPickerScreen(navController: NavController) {
    /**
     * Captured once by the remembered row builder below, along with the nav controller and the
     * guard.
     */
    val context = LocalContext.current
    val names = stringArrayResource(R.array.cities)
    /**
     * Built on first composition and never rebuilt while the screen stays composed; rows, keys and
     * content types all index into this same list.
     */
    val regions = remember { names.map { Region(it) } }
    // Read once; the list row writes the new value and leaves this screen.
    val current = remember { Prefs.getString("home_city", "全国") }
    // 只放行第一次点选：其后的快速连点不再写入，也不会多退一页
    val guard = remember {
        // A plain captured flag, not Compose state, so flipping it causes no recomposition.
        // remember keeps it for as long as this screen stays in composition, so a second tap finds
        // it true and does nothing.
        var picked = false
        { action: () -> Unit -> if (!picked) { picked = true; action() } }
    }
    /**
     * Remembered without keys, so the row builder keeps the first context, nav controller and
     * guard it was given.
     */
    val cityRow = remember { CityItemContent(regions, context, navController, guard) }
    /**
     * Keys are the city names, so the array must not hold the same name twice, because LazyColumn
     * rejects duplicate keys.
     */
    val keyAt = remember { ItemKeyAt({ (it as Region).name }, regions) }
    /**
     * Every row reports the one content type "city", so the composition of any row can be reused
     * for any other.
     */
    val contentTypeAt = remember { ItemContentTypeAt({ "city" }, regions) }

    Column(
        modifier = Modifier.fillMaxSize().background(pageBackground)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 42 dp back arrow that only pops. The 42 dp Spacer at the end of the row balances
            // it, so the weighted title stays centred.
            Text(
                text = "‹",
                modifier = Modifier.size(42.dp).clickable { navController.popBackStack() },
                color = textPrimary, fontSize = 32.sp, textAlign = TextAlign.Center
            )
            Text(
                text = "选择城市", modifier = Modifier.weight(1f), color = textPrimary,
                fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.width(42.dp))
        }
        // Shows the value read on entry, or 全国 when nothing has been stored under home_city.
        Text(
            text = "当前题库：$current",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = textHint, fontSize = 13.sp
        )
        // Takes the rest of the height below the header and the current-city line.
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(Color.White),
            verticalArrangement = Arrangement.Top
        ) {
            // ItemKeyAt may return null by its type, while a lazy key may not: fall back to the index.
            items(regions.size, key = { keyAt(it) ?: it }, contentType = contentTypeAt) { index -> cityRow(this, index) }
        }
    }
}
