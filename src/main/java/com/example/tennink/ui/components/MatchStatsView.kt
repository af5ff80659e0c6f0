/*
 * Draws a match statistics panel that compares the home and guest sides with Jetpack Compose.
 * MatchStatsView lays out titled sections, and StatSection wraps each one in a labelled card.
 * Inside the cards, StatComparisonRow shows paired values with a proportional bar, and
 * ShotTypeChip shows single counts. Serve percentages come from calculatePct. None of these
 * composables hold state, so everything shown is derived from the parameters on each
 * recomposition.
 */
package com.example.tennink.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.tennink.model.MatchStats
import com.example.tennink.ui.theme.colorGuest
import com.example.tennink.ui.theme.colorHome

/**
 * Point totals arrive as separate parameters rather than from stats. The last section is added
 * only when there are net or long errors to show.
 */
@Composable
fun MatchStatsView(
    stats: MatchStats,
    homeName: String,
    guestName: String,
    totalPointsH: Int,
    totalPointsG: Int
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // 1. Points Won
        StatSection("Total Points Won") {
            StatComparisonRow("Total Points", totalPointsH, totalPointsG)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                val totalPts = totalPointsH + totalPointsG
                // Shares are truncated by toInt, so they need not add to 100; for example, 1 and 2
                // points give 33% and 66%. With no points played, both sides show 0%.
                val homePct = if (totalPts > 0) (totalPointsH.toFloat() / totalPts * 100).toInt() else 0
                val guestPct = if (totalPts > 0) (totalPointsG.toFloat() / totalPts * 100).toInt() else 0
                Text("$homePct%", color = Color.Gray, fontSize = 12.sp)
                Text("$guestPct%", color = Color.Gray, fontSize = 12.sp)
            }
        }

        // 2. Serving Stats
        StatSection("Serve Performance") {
            val hFirst = calculatePct(stats.hFirstServeIn, stats.hTotalServes)
            val gFirst = calculatePct(stats.gFirstServeIn, stats.gTotalServes)
            // The second-serve denominator is total serves minus first serves in; for example, 60
            // serves with 36 in gives 24, and 18 of those in gives 75%. If the difference is zero
            // or negative, calculatePct yields 0.
            val hSecond = calculatePct(stats.hSecondServeIn, stats.hTotalServes - stats.hFirstServeIn)
            val gSecond = calculatePct(stats.gSecondServeIn, stats.gTotalServes - stats.gFirstServeIn)

            // isPercentage only adds a "%" sign to the text; the bar is still split by the
            // relative size of the two percentages.
            StatComparisonRow("1st Serve %", hFirst, gFirst, isPercentage = true)
            StatComparisonRow("2nd Serve %", hSecond, gSecond, isPercentage = true)
            StatComparisonRow("Aces", stats.hAces, stats.gAces)
            // With inverseGood, the lower count is the one highlighted, so 2 double faults against
            // 5 marks the home side.
            StatComparisonRow("Double Faults", stats.hDoubles, stats.gDoubles, inverseGood = true)
        }

        // 3. Shot Breakdown
        StatSection("Rally & Shots") {
            StatComparisonRow("Winners", stats.hWinners, stats.gWinners)
            StatComparisonRow("Unforced Errors", stats.hUnforced, stats.gUnforced, inverseGood = true)
            StatComparisonRow("Forced Errors", stats.hForced, stats.gForced, inverseGood = true)
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = Color.LightGray.copy(alpha = 0.3f))
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                ShotTypeChip("Forehands", stats.forehandWinners)
                ShotTypeChip("Backhands", stats.backhandWinners)
                ShotTypeChip("Volleys", stats.volleyWinners)
            }
        }
        
        // The whole section is left out when both counts are zero. These counts are match totals
        // rather than per-player figures, so they are shown as plain gray chips.
        if (stats.netErrors + stats.longErrors > 0) {
            StatSection("Miss Patterns (Total Match)") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    ShotTypeChip("Net", stats.netErrors, Color.Gray)
                    ShotTypeChip("Long", stats.longErrors, Color.Gray)
                }
            }
        }
    }
}

/**
 * Shows the title, an 8dp gap, then a full-width card. The caller's content runs in a padded
 * ColumnScope, where its children are spaced 8dp apart.
 */
@Composable
fun StatSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow
            )
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                content()
            }
        }
    }
}

@Composable
fun StatComparisonRow(
    label: String,
    hVal: Int,
    gVal: Int,
    isPercentage: Boolean = false,
    inverseGood: Boolean = false
) {
    // The sum drives both the bar fractions and the zero case, where each side gets half.
    val total = hVal + gVal
    // Share of the total for each side; 0.5 when both values are zero.
    val hFrac = if (total == 0) 0.5f else hVal.toFloat() / total
    val gFrac = if (total == 0) 0.5f else gVal.toFloat() / total

    // Equal values highlight neither side. Without inverseGood the larger value wins; with it, the
    // smaller value wins, and only when the sum is positive.
    val homeBetter = if (inverseGood) hVal < gVal && total > 0 else hVal > gVal
    val guestBetter = if (inverseGood) gVal < hVal && total > 0 else gVal > hVal

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The highlighted side uses its team colour in black weight; otherwise the text uses
            // the theme's onSurface colour.
            Text(
                text = if (isPercentage) "$hVal%" else "$hVal",
                color = if (homeBetter) colorHome else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (homeBetter) FontWeight.Black else FontWeight.Normal
            )
            Text(
                text = label,
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = if (isPercentage) "$gVal%" else "$gVal",
                color = if (guestBetter) colorGuest else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (guestBetter) FontWeight.Black else FontWeight.Normal
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Bar split in proportion to both values; plain gray when both are zero
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Compose rejects a weight of zero, so a side with a zero value gets no Box at all.
            // For example, 3 against 0 fills the bar with home colour, and 3 against 1 splits it
            // into 0.75 and 0.25.
            if (total == 0) {
                Box(modifier = Modifier.weight(1f).fillMaxHeight().background(Color.LightGray.copy(alpha = 0.3f)))
            } else {
                // The better side is drawn at full opacity and the other at 0.6, so on a tie both
                // segments appear faded.
                if (hVal > 0) Box(modifier = Modifier.weight(hFrac).fillMaxHeight().background(colorHome.copy(alpha = if(homeBetter) 1f else 0.6f)))
                if (gVal > 0) Box(modifier = Modifier.weight(gFrac).fillMaxHeight().background(colorGuest.copy(alpha = if(guestBetter) 1f else 0.6f)))
            }
        }
    }
}

/**
 * The default colour is the theme's secondary colour; the miss-pattern chips pass gray instead.
 */
@Composable
fun ShotTypeChip(label: String, count: Int, color: Color = MaterialTheme.colorScheme.secondary) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "$count", color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(text = label, color = Color.Gray, fontSize = 10.sp)
    }
}

/**
 * The result is truncated toward zero, so 2 of 3 gives 66. A zero or negative denominator returns
 * 0 instead of dividing, and the result is not capped at 100.
 */
fun calculatePct(num: Int, den: Int): Int {
    if (den <= 0) return 0
    return (num.toFloat() / den.toFloat() * 100).toInt()
}
