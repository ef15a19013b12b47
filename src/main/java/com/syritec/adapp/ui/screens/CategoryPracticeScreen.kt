/*
 * Shows a subject's practice categories in two cards, chapters and question types, with each row's
 * question count, and opens the question screen for the row tapped. Both lists are computed with
 * remember keyed on subjectType, so the counts come from the database at first composition and
 * after a subject change. A tap hands the row to open, which builds the route from the row's
 * category kind, value and title.
 */
package com.syritec.adapp.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.ui.theme.dashOrange
import com.syritec.adapp.ui.theme.divider
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary

// 分类练习: chapters and question types, each with its count
@Composable
fun CategoryPracticeScreen(navController: NavController, subjectType: Int) {
    // Chapters come in the order of their first question and are numbered from 1; catValue is the
    // chapter name itself.
    val chapters = remember(subjectType) {
        TopicService.getChaptersWithCount(subjectType).mapIndexed { index, (name, count) ->
            CategoryItem(index + 1, name, count, "chapter", name)
        }
    }
    // topicType 1 判断, 2 单选, 3 多选; catValue carries it as text and the question screen parses it.
    val types = remember(subjectType) {
        // Each count loads every question of that type and takes the list size; all three types
        // always show, even with 0 questions.
        listOf("判断题", "单选题", "多选题").mapIndexed { index, name ->
            CategoryItem(index + 1, name, TopicService.getTopicsByType(subjectType, index + 1).size, "type", "${index + 1}")
        }
    }
    // catValue and catTitle travel as query arguments, so chapter names are encoded; Navigation
    // decodes them again.
    val open: (CategoryItem) -> Unit = { item ->
        navController.navigate(
            "question/category/$subjectType?catType=${item.catType}&catValue=${Uri.encode(item.catValue)}&catTitle=${Uri.encode(item.name)}"
        )
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        MenuHeader(navController, "分类练习", "${subjectName(subjectType)} · 按章节或题型练习")
        // One scrolling column holds both cards, so a long chapter list scrolls the type card
        // along with it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            // Chapter badges use primary and type badges use dashOrange; both cards share the same
            // open handler.
            CategorySection("按章节练习", chapters, primary, open)
            Spacer(Modifier.height(16.dp))
            CategorySection("按题型练习", types, dashOrange, open)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A white rounded card: the title, then either a 暂无题目 note for an empty list or one clickable row
 * per item. Each row has a numbered badge in the accent colour, the name, the count and an arrow.
 */
@Composable
private fun CategorySection(title: String, items: List<CategoryItem>, accent: Color, onClick: (CategoryItem) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 16.dp)
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary)
        Spacer(Modifier.height(6.dp))
        // For an empty list, forEachIndexed below draws nothing, so this note is all that shows
        // under the title.
        if (items.isEmpty()) {
            Text("暂无题目", fontSize = 13.sp, color = textHint, modifier = Modifier.padding(vertical = 16.dp))
        }
        items.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClick(item) }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 26 dp box clipped with a 13 dp corner radius draws as a round badge.
                Box(modifier = Modifier.size(26.dp).clip(RoundedCornerShape(13.dp)).background(accent), contentAlignment = Alignment.Center) {
                    Text("${item.no}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name the spare width and pushes the count and arrow to the
                // right end.
                Text(item.name, color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text("${item.count}题", color = textHint, fontSize = 13.sp)
                Spacer(Modifier.width(4.dp))
                Text("›", color = textHint, fontSize = 18.sp)
            }
            // Dividers go only between rows.
            if (index < items.size - 1) Divider(color = divider, thickness = 1.dp)
        }
    }
}
