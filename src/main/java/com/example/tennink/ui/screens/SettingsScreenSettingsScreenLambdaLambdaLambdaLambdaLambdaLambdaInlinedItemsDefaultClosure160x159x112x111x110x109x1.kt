package com.example.tennink.ui.screens

// Default content type for list items: none.
object SettingsScreenSettingsScreenLambdaLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure160x159x112x111x110x109x1 : (Any?) -> Any? {
    /**
     * Returning null lets every item share one content type, so any composed item slot can be
     * reused for any other.
     */
    override fun invoke(item: Any?): Nothing? = null
}
