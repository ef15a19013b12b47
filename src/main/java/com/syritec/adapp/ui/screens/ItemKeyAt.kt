/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.syritec.adapp.ui.screens

class ItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
