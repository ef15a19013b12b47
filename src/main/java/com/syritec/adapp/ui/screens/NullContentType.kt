/*
 * A content-type function that gives every item the same null type.
 */
package com.syritec.adapp.ui.screens

object NullContentType : (
        Any?
) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
