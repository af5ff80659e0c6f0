/*
 * Holds fixed composable lambdas for the game screen's button labels and dialog parts, each a val
 * in an object, so the same lambda instance is created once and reused on every recomposition.
 * Lambdas with a RowScope receiver fit a Material 3 Button's content slot, while the plain ones
 * fit slots with no receiver, such as an AlertDialog's icon, title and text.
 */
package com.example.tennink.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared button and dialog content used by the game screen.
object ComposableSingletonsGameScreen {

    /**
     * RowScope lays out the icon, the 8 dp gap and the bold label side by side. The null content
     * description marks the icon as decorative, so the text alone serves as the spoken label.
     */
    internal val endMatchButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.CheckCircle,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "END MATCH", fontWeight = FontWeight.Bold)
    }

    /**
     * The primary tint comes from the current theme, so the icon follows whichever color scheme is
     * active instead of using a fixed color.
     */
    internal val spectatorLinkIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.QrCode,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val spectatorLinkTitle: @Composable () -> Unit = {
        Text(
            text = "Spectator Link",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * The icon is set to 16 dp, smaller than the 24 dp default that endMatchButtonContent keeps,
     * so it sits beside plain-weight text.
     */
    internal val shareLinkButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Share Link")
    }

    internal val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    internal val quickPointButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Quick Point (Skip Stats)")
    }

    /**
     * The bold weight sets Confirm apart from the plain Cancel label that follows.
     */
    internal val confirmPointButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Confirm", fontWeight = FontWeight.Bold)
    }

    internal val cancelPointButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val endMatchTitle: @Composable () -> Unit = {
        Text(
            text = "End Match?",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val endMatchText: @Composable () -> Unit = {
        Text(
            text = "Save score to history?",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * This uses the same bold-confirm and plain-cancel pairing as the point buttons above.
     */
    internal val endMatchConfirmContent: @Composable RowScope.() -> Unit = {
        Text(text = "End Match", fontWeight = FontWeight.Bold)
    }

    internal val endMatchCancelContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * This uses the same Share icon as shareLinkButtonContent, with the primary tint that
     * spectatorLinkIcon uses.
     */
    internal val broadcastIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
