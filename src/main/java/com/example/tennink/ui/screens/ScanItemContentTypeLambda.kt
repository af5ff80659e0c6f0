/*
 * Adapts a per-item content-type function into a lookup by index into a fixed item list.
 */
package com.example.tennink.ui.screens

class ScanItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
