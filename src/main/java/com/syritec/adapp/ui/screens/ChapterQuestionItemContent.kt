package com.syritec.adapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syritec.adapp.data.model.TopicForm

// Item content for the chapter question list; numbering starts at 1
internal fun chapterQuestionItemContent(
    items: List<TopicForm>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    ChapterQuestionItem(index + 1, items[index])
}
