/*
 * Turns a per-item content-type function into a lookup by index over items; an index out of range
 * throws.
 */
package com.syritec.adapp.ui.screens

class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
