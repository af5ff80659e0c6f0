package com.example.tennink.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
    Simple PopupPositionProvider: centers the popup on the provided anchorBounds.
 */
class AnchorCenterPopupPositionProvider(
    private val anchorBounds: IntRect
) : PopupPositionProvider {
    /**
     * Example: anchor left 100, width 200, popup width 80 gives x = 100 + 60 = 160.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // Uses the bounds given at construction, not the ones passed in
        val x = this.anchorBounds.left + (this.anchorBounds.width - popupContentSize.width) / 2
        // A popup larger than the anchor gives a negative half-difference, so it overhangs both
        // edges equally.
        val y = this.anchorBounds.top + (this.anchorBounds.height - popupContentSize.height) / 2
        return IntOffset(x, y)
    }
}
