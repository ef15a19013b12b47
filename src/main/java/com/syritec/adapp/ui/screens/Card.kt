/*
 * Holds one flashcard: its category, front and back text, and point.
 */
package com.syritec.adapp.ui.screens

internal data class Card(
    val cat: String,
    val front: String,
    val back: String,
    val point: String
)
