/*
 * Describes one practice paper with its question progress counts and practice mode.
 */
package com.syritec.adapp.ui.screens

import com.syritec.adapp.data.model.PracticeMode

data class ChoicePaper(
    val id: Int,
    val title: String,
    val totalQuestions: Int,
    val completedQuestions: Int,
    val practiceType: String,
    val mode: PracticeMode
)
