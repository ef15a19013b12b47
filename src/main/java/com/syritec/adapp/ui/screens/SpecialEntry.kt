package com.syritec.adapp.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * 专项入口：图标、标题、副标题、标签、强调色与点击回调。
 */
data class SpecialEntry(
    val icon: Int,
    val title: String,
    val sub: String,
    val tag: String,
    val accent: Color,
    val onClick: () -> Unit,
)
