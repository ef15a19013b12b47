/*
 * Loads chapter topics page by page into shared Compose state as the collected index nears the end
 * of the loaded list. Each emitted index is checked against the loaded size and the flags, and
 * only then is the page at the current offset fetched and appended.
 */
package com.syritec.adapp.ui.screens

import androidx.compose.runtime.MutableState

import com.syritec.adapp.data.model.TopicForm
import com.syritec.adapp.service.TopicService

import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the visible index comes within 5 items of the end
internal class ChapterTopicCollector(
    private val subjectType: Int,
    private val chapter: String,
    private val pageSize: Int,
    private val topics: MutableState<List<TopicForm>>,
    private val hasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val offset: MutableState<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 30 topics loaded, index 25 or higher starts a load.
        val shouldLoad = value >= topics.value.size - 5
        if (shouldLoad && hasMore.value && !loadingMore.value && !loading.value) {
            loadingMore.value = true
            try {
                val more = TopicService.getTopicsByChapterPaged(
                    subjectType, chapter, offset.value, pageSize
                )
                topics.value = topics.value + more
                offset.value += pageSize
                // A short page, such as 7 items when pageSize is 20, ends paging.
                hasMore.value = more.size >= pageSize
            } catch (_: Exception) {
                // Any failure stops further paging instead of retrying.
                hasMore.value = false
            }
            loadingMore.value = false
        }
    }
}
