/*
 * Draws one history row by its index in items and sends the card's three actions into shared
 * nullable states.
 */
package com.example.tennink.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.tennink.model.MatchHistoryItem

class HistoryItemContent(
    private val items: List<MatchHistoryItem>,
    private val itemToDelete: MutableState<MatchHistoryItem?>,
    private val itemToShowSummary: MutableState<MatchHistoryItem?>,
    private val itemForStats: MutableState<MatchHistoryItem?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // In order, the three callbacks mark this item as the one to delete, the one to summarise,
        // and the one to show stats for.
        ExpandableHistoryCard(
            item,
            { itemToDelete.value = item },
            { itemToShowSummary.value = item },
            { itemForStats.value = item }
        )
    }
}
