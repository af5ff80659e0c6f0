package com.example.tennink.ui.screens

// Default content type for list items: none.
object NameChipNullContentType : (Any?) -> Any? {
    /**
     * Returning null lets every item share one content type, so any composed item slot can be
     * reused for any other.
     */
    override fun invoke(item: Any?): Nothing? = null
}
