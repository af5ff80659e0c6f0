/*
 * Adapts a per-name content-type function into an index-based lookup over items.
 */
package com.example.tennink.ui.screens

class NameChipContentTypeLambda(
    val contentType: (String) -> Any?,
    val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
