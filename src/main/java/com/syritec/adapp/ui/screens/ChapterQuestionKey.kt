/*
 * Builds each list item's key by passing its index and item to key.
 */
package com.syritec.adapp.ui.screens

internal class ChapterQuestionKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
