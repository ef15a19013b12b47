/*
 * Gives every list index the same null content type; an out-of-range index throws.
 */
package com.syritec.adapp.ui.screens

internal class ChapterQuestionContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
