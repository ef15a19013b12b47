/*
 * Renders one row of a lazy city list: the region's name as a full-width tappable line, followed
 * by a thin divider. Tapping a row passes a block to guard. When that block runs, it stores the
 * region name and the current time under the home_city keys, shows a toast, and pops the back
 * stack. The row therefore expects to sit on a screen pushed on top of the one it returns to.
 */
package com.syritec.adapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.ui.theme.TextPrimary
import com.syritec.adapp.util.Prefs

/**
 * Built once with the list it indexes. invoke takes the scope and the index that a lazy list hands
 * each item.
 */
class CityItemContent(
    private val items: List<Region>,
    private val context: Context,
    private val navController: NavController,
    private val guard: (() -> Unit) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items; an index out of range throws instead of drawing an empty
        // row.
        val city = items[index]
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = city.name,
                color = TextPrimary,
                fontSize = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable{
                        // The switch is handed to guard as a block, so the writes, the toast and
                        // the navigation happen only if guard invokes it.
                        guard{
                            Prefs.putString("home_city", city.name)
                            // 记录切换时刻
                            Prefs.putLong("home_city_time", System.currentTimeMillis())
                            Toast.makeText(context, "已切换到'${city.name}'的题库", Toast.LENGTH_SHORT).show()
                            // Popping comes last, so the screen that opened this list resumes
                            // after the new city has already been saved.
                            navController.popBackStack()
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            )
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color(0xFFF0F0F0)
            )
        }
    }
}
