package com.example.tennink.ui.screens

/**
 * Default content type: every item gets null, so all rows share one type.
 */
object ScanScreenScanScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure23x22x21x20x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
