/*
 * Turns an item-based key function into an index-based one over items.
 */
package com.syritec.adapp.ui.screens

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<List<Int>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
