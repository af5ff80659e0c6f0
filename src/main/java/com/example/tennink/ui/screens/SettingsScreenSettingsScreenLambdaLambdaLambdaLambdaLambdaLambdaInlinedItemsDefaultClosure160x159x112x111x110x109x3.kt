package com.example.tennink.ui.screens

class SettingsScreenSettingsScreenLambdaLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure160x159x112x111x110x109x3(
    val contentType: (String) -> Any?,
    val items: List<String>,
) : (Int) -> Any? {
    /**
     * Looks up the content type for the item at index; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
