/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package com.syritec.adapp.ui.screens

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<List<Int>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
