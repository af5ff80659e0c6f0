/*
 * Maps a list index to the key of the item at that position.
 */
package com.example.tennink.ui.screens

import com.example.tennink.model.MatchHistoryItem

class ItemKeyLambda(
    private val key: (MatchHistoryItem) -> Any,
    private val items: List<MatchHistoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
