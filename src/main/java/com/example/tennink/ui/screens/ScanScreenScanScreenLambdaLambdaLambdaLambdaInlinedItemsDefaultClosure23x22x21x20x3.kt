package com.example.tennink.ui.screens

class ScanScreenScanScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure23x22x21x20x3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Maps a list position to the caller's content type for the item at that position.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
