package com.syritec.adapp.ui.screens

/**
 * Gives every lazy item the same null content type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(@Suppress("unused") index: Any?): Nothing? = null
}
