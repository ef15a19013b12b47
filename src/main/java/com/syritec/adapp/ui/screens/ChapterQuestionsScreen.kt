/*
 * Lists one chapter's questions in pages, each as a numbered row, with a footer that reports
 * loading, empty or end of list. The first page is fetched in a LaunchedEffect keyed on subject
 * and chapter. The same coroutine then collects the last visible item index and passes it to
 * ChapterTopicCollector together with the shared state holders. topics, offset, hasMore and the
 * two loading flags are remembered state that both the effect and the list read.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.TopicService
import com.syritec.adapp.ui.theme.pageBackground
import com.syritec.adapp.ui.theme.primary
import com.syritec.adapp.ui.theme.textHint
import com.syritec.adapp.ui.theme.textPrimary

// A chapter's questions, loaded a page at a time as the list nears its end
@Composable
fun ChapterQuestionsScreen(navController: NavController, subjectType: Int, chapter: String, pageSize: Int = 20) {
    val topics = remember { mutableStateOf<List<TopicForm>>(emptyList()) }
    // Assumed true until the first page shows otherwise.
    val hasMore = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // Offset of the next page to fetch; set to pageSize after the first page.
    val offset = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()

    // The first page is loaded here; after it, ChapterTopicCollector hears the last visible index
    // and fetches each further page.
    LaunchedEffect(subjectType, chapter) {
        try {
            val first = TopicService.getTopicsByChapterPaged(subjectType, chapter, 0, pageSize)
            topics.value = first
            offset.value = pageSize
            // A short first page ends paging: 7 questions with pageSize 20 sets hasMore to false,
            // while exactly 20 keeps it true, so one more fetch is needed to find the end.
            hasMore.value = first.size >= pageSize
        } catch (_: Exception) {
            // A failed first load leaves the list empty and stops further paging.
            hasMore.value = false
        }
        // Cleared after success or failure, so the footer moves on from 加载中….
        loading.value = false
        // Collection does not return while the effect is active, so it has to come after the first
        // load; it emits 0 when nothing is visible.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(ChapterTopicCollector(subjectType, chapter, pageSize, topics, hasMore, loadingMore, loading, offset))
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        MenuHeader(navController, chapter, "${subjectName(subjectType)} · 章节题目")
        val list = topics.value
        // The key helper may give null, which LazyColumn does not take as a key; the index stands
        // in then.
        val keyOf = ChapterQuestionKey({ _, t -> (t as TopicForm).id }, list)
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            items(list.size, { keyOf(it) ?: it }, ChapterQuestionContentType(list), chapterQuestionItemContent(list))
            item {
                // Loading is checked before empty, so an empty list reads 加载中… until the first
                // load ends; a list with more to load shows an empty footer.
                val note = when {
                    loading.value || loadingMore.value -> "加载中…"
                    list.isEmpty() -> "暂无题目"
                    !hasMore.value -> "没有更多了"
                    else -> ""
                }
                Text(note, fontSize = 12.sp, color = textHint, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp))
            }
        }
    }
}

// One numbered row of the chapter list; numbering starts at 1
@Composable
fun ChapterQuestionItem(number: Int, topic: TopicForm) {
    // The badge and text are top-aligned, so the badge stays beside the first line of a long
    // question.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(modifier = Modifier.size(24.dp).clip(RoundedCornerShape(12.dp)).background(primary), contentAlignment = Alignment.Center) {
            Text("$number", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Text(topic.decodedTopic(), fontSize = 14.sp, color = textPrimary, lineHeight = 20.sp, modifier = Modifier.weight(1f))
    }
}
