/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.example.tennink.ui.screens

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
