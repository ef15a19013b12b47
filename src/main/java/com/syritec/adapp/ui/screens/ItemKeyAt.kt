package com.syritec.adapp.ui.screens

class ItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps an index to its item's key; out-of-range indexes throw.
     */
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return key(item)
    }
}
