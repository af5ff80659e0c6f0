/*
 * Maps a list index to the content type of the item at that position.
 */
package com.example.tennink.ui.screens

import com.example.tennink.model.MatchHistoryItem

class ItemContentTypeLambda(
    private val contentType: (MatchHistoryItem) -> Any?,
    private val items: List<MatchHistoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
