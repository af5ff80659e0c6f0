/*
 * Renders a read-only statistics page for one recorded match: a fixed back header, a momentum
 * chart, the set score and grouped home-versus-guest comparisons. MatchStatsScreen derives totals
 * and percentages from match.stats and passes each pair to StatComparisonRow, which draws two
 * numbers and a split bar inside a StatSection card. ShotStatChip shows single combined counts,
 * and calculatePct turns counts into whole-number percentages. The only state held is the
 * remembered game list and the scroll position.
 */
package com.example.tennink.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tennink.model.MatchHistoryItem
import com.example.tennink.ui.components.MomentumChart
import com.example.tennink.ui.theme.colorGuest
import com.example.tennink.ui.theme.colorHome

/**
 * Reads everything from the given match and stats, so the page changes only when a different
 * MatchHistoryItem is passed in; onBack is called only from the header button.
 */
@Composable
fun MatchStatsScreen(
    match: MatchHistoryItem,
    onBack: () -> Unit
) {
    // Short alias for the stats object, used by every section below.
    val s = match.stats
    
    // Calculate Total Points: Winners + Unforced + Forced + Aces + Doubles (for opponent)
    val totalHome = s.hWinners + s.gUnforced + s.gForced + s.hAces + s.gDoubles
    // Mirrors totalHome with the roles swapped, so each player is credited with the opponent's
    // errors and double faults. For example, hWinners 10, gUnforced 5, gForced 3, hAces 2 and
    // gDoubles 1 give totalHome 21.
    val totalGuest = s.gWinners + s.hUnforced + s.hForced + s.gAces + s.hDoubles

    // Reconstruct Score History from setDetails for the Momentum Chart
    val scoreHistory = remember(match) {
        // Keyed on match, so the list is rebuilt only for a new match, not on every recomposition.
        // Games are flattened set by set in stored order, and a game counts as a home win only
        // when winner equals exactly "Home"; any other string becomes false.
        match.setDetails.flatMap { it.games.map { g -> g.winner == "Home" } }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Default.ArrowBack, 
                    contentDescription = "Back", 
                    modifier = Modifier.size(20.dp)
                )
            }
            Spacer(Modifier.width(16.dp))
            Text(
                "Match Statistics", 
                style = MaterialTheme.typography.titleLarge, 
                fontWeight = FontWeight.Bold
            )
        }

        // Only this column scrolls, so the header row above stays in place. Because padding comes
        // after verticalScroll, the side padding is part of the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Momentum Chart
            if (scoreHistory.isNotEmpty()) {
                // Shown only when at least one game exists, so a match with no set details skips
                // the chart entirely.
                MomentumChart(
                    gameWinners = scoreHistory,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                )
            }

            // Score Header
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            match.homeName, 
                            color = colorHome, 
                            fontWeight = FontWeight.Bold
                        )
                        // Sets won are printed as stored, with no check against the set details.
                        Text(
                            "${match.homeSets}", 
                            fontSize = 32.sp, 
                            fontWeight = FontWeight.Black
                        )
                    }
                    Text("VS", color = Color.Gray, fontWeight = FontWeight.Bold)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            match.guestName, 
                            color = colorGuest, 
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "${match.guestSets}", 
                            fontSize = 32.sp, 
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }

            // 1. Total Points Overview
            StatSection(title = "Total Points Won") {
                StatComparisonRow(
                    label = "Total Points",
                    hVal = totalHome,
                    gVal = totalGuest
                )

                // Both players' points form the base for the two shares below.
                val totalPoints = totalHome + totalGuest
                // toInt truncates, so the two shares can add up to less than 100. With 21 and 20
                // points the total is 41, giving 51% and 48%. When no points are counted, both
                // show 0% instead of dividing by zero.
                val hPct = if (totalPoints > 0) ((totalHome.toFloat() / totalPoints) * 100).toInt() else 0
                val gPct = if (totalPoints > 0) ((totalGuest.toFloat() / totalPoints) * 100).toInt() else 0

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("$hPct%", color = Color.Gray, fontSize = 12.sp)
                    Text("$gPct%", color = Color.Gray, fontSize = 12.sp)
                }
            }

            // 2. Serve Performance
            StatSection(title = "Serve Performance") {
                // Attempts are reconstructed as serves in plus misses: first serves in plus
                // faults, and second serves in plus double faults. For example, 30 in and 20
                // faults give 50 attempts and 60%.
                val hTotal1st = s.hFirstServeIn + s.hFaults
                val gTotal1st = s.gFirstServeIn + s.gFaults
                val hTotal2nd = s.hSecondServeIn + s.hDoubles
                val gTotal2nd = s.gSecondServeIn + s.gDoubles

                // The row receives percentages, not counts, so its bar compares the two rates. For
                // example, 60% against 75% splits the bar 60 to 75.
                StatComparisonRow(
                    label = "1st Serve %",
                    hVal = calculatePct(s.hFirstServeIn, hTotal1st),
                    gVal = calculatePct(s.gFirstServeIn, gTotal1st),
                    isPercentage = true
                )
                
                StatComparisonRow(
                    label = "2nd Serve %",
                    hVal = calculatePct(s.hSecondServeIn, hTotal2nd),
                    gVal = calculatePct(s.gSecondServeIn, gTotal2nd),
                    isPercentage = true
                )

                StatComparisonRow(
                    label = "Aces",
                    hVal = s.hAces,
                    gVal = s.gAces
                )
                
                // inverseGood makes the player with fewer double faults the highlighted side.
                StatComparisonRow(
                    label = "Double Faults",
                    hVal = s.hDoubles,
                    gVal = s.gDoubles,
                    inverseGood = true
                )

                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp), 
                    color = Color.LightGray.copy(alpha = 0.3f)
                )
                
                // Raw first-serve counts back up the percentage above; second-serve counts are not
                // shown.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "1st Serves: ${s.hFirstServeIn}/${hTotal1st}", 
                        color = Color.Gray, 
                        fontSize = 10.sp
                    )
                    Text(
                        "1st Serves: ${s.gFirstServeIn}/${gTotal1st}", 
                        color = Color.Gray, 
                        fontSize = 10.sp
                    )
                }
            }

            // 3. Rally & Errors
            StatSection(title = "Rally & Winners") {
                StatComparisonRow(
                    label = "Winners",
                    hVal = s.hWinners,
                    gVal = s.gWinners
                )
                
                // Fewer unforced errors is treated as better, as for the next row.
                StatComparisonRow(
                    label = "Unforced Errors",
                    hVal = s.hUnforced,
                    gVal = s.gUnforced,
                    inverseGood = true
                )
                
                StatComparisonRow(
                    label = "Forced Errors",
                    hVal = s.hForced,
                    gVal = s.gForced,
                    inverseGood = true
                )
            }

            // 4. Shot Type Breakdown
            StatSection(title = "Match Shot Breakdown (Total)") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // These counts come from single fields of the stats, so they cover the whole
                    // match rather than either player. Each chip gets its own fixed accent color.
                    ShotStatChip("Forehands", s.forehandWinners, Color(0xFF2196F3))
                    ShotStatChip("Backhands", s.backhandWinners, Color(0xFFE91E63))
                    ShotStatChip("Volleys", s.volleyWinners, Color(0xFFFF9800))
                }
            }

            // 5. Miss Locations
            if (s.netErrors + s.longErrors > 0) {
                // This section appears only when the net and long error counts add up to more than
                // zero, so a match with neither logged omits it.
                StatSection(title = "Miss Locations (Total)") {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        ShotStatChip("Net", s.netErrors, Color.Gray)
                        ShotStatChip("Long", s.longErrors, Color.Gray)
                    }
                }
            }

            // Adds trailing room after the last section, on top of the 24dp spacing between
            // sections.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Puts a colored title above a full-width card. content runs in the card's inner ColumnScope with
 * 16dp padding and 12dp spacing, so callers place rows directly without their own layout.
 */
@Composable
fun StatSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title, 
            style = MaterialTheme.typography.labelMedium, 
            color = MaterialTheme.colorScheme.primary, 
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow
            )
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) { content() }
        }
    }
}

/**
 * Draws the home value, the label and the guest value in one line, then a thin bar split by each
 * side's share. The better side is shown bold in its team color, and which side is better depends
 * on inverseGood.
 */
@Composable
fun StatComparisonRow(
    label: String,
    hVal: Int,
    gVal: Int,
    isPercentage: Boolean = false,
    inverseGood: Boolean = false // If true, lower value is better (e.g. errors)
) {
    val total = hVal + gVal
    // The 0.5 fallback only prevents division by zero; when the total is zero the bar below draws
    // a single gray segment and ignores both fractions.
    val hFraction = if (total == 0) 0.5f else hVal.toFloat() / total
    val gFraction = if (total == 0) 0.5f else gVal.toFloat() / total

    // Ties highlight neither side. With inverseGood, 3 errors against 5 marks home as better.
    // Without it, 0 against 0 highlights nobody because neither value is greater.
    val isHomeBetter = if (inverseGood) hVal < gVal && total > 0 else hVal > gVal
    val isGuestBetter = if (inverseGood) gVal < hVal && total > 0 else gVal > hVal

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // isPercentage only adds a % suffix; the value is printed as given.
            Text(
                text = if (isPercentage) "$hVal%" else "$hVal",
                color = if (isHomeBetter) colorHome else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isHomeBetter) FontWeight.Black else FontWeight.Normal,
            )
            
            Text(
                text = label, 
                color = Color.Gray, 
                style = MaterialTheme.typography.bodySmall
            )

            Text(
                text = if (isPercentage) "$gVal%" else "$gVal",
                color = if (isGuestBetter) colorGuest else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isGuestBetter) FontWeight.Black else FontWeight.Normal,
            )
        }

        Spacer(Modifier.height(4.dp))

        // Progress bar style distribution
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With no data on either side, the bar is one faint gray track across the full width.
            if (total == 0) {
                Box(Modifier.weight(1f).fillMaxHeight().background(Color.LightGray.copy(alpha = 0.3f)))
            } else {
                // A zero side gets no segment, since Compose rejects a weight of zero. The other
                // side then fills the whole bar. For example, 3 against 1 gives weights 0.75 and
                // 0.25, so home takes three quarters. A side that is not better, including both
                // sides in a tie, is dimmed to 0.6 alpha.
                if (hVal > 0) {
                    Box(
                        modifier = Modifier
                            .weight(hFraction)
                            .fillMaxHeight()
                            .background(colorHome.copy(alpha = if (isHomeBetter) 1f else 0.6f))
                    )
                }
                if (gVal > 0) {
                    Box(
                        modifier = Modifier
                            .weight(gFraction)
                            .fillMaxHeight()
                            .background(colorGuest.copy(alpha = if (isGuestBetter) 1f else 0.6f))
                    )
                }
            }
        }
    }
}

/**
 * Shows a count in the given color above a small gray label, with no calculation; callers supply
 * the already totaled value.
 */
@Composable
fun ShotStatChip(label: String, count: Int, color: Color) {
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "$count",
            color = color,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(text = label, color = Color.Gray, fontSize = 10.sp)
    }
}

/**
 * Truncates toward zero, so 2 of 3 gives 66. A zero or negative denominator returns 0 instead of
 * dividing. A numerator larger than the denominator yields a value above 100, since there is no
 * upper bound.
 */
fun calculatePct(num: Int, denom: Int): Int {
    if (denom <= 0) return 0
    return ((num.toFloat() / denom) * 100).toInt()
}
