package com.example.tennink.ui.screens

/**
 * Content-type function that returns null for every item, whatever its value.
 */
object ScanNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
