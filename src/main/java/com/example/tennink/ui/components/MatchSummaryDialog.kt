/*
 * Shows one finished match as a summary dialog and can share the same summary as a rendered image.
 * MatchSummaryDialog formats the duration and the date once. It then lays out a header, a score
 * card, an optional statistics block and a per-set list. The share button passes those same
 * strings to generateSummaryBitmap, which draws a matching layout onto a fixed Canvas and hands
 * the Bitmap to ShareUtils.shareBitmap. StatRow draws one statistics line in the dialog. The
 * bitmap code reuses a single Paint, so every color, size, alignment and typeface set in one
 * section carries into the next until it is reassigned.
 */
package com.example.tennink.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.tennink.model.MatchHistoryItem
import com.example.tennink.ui.theme.colorGuest
import com.example.tennink.ui.theme.colorHome
import com.example.tennink.utils.ShareUtils
import java.util.Date
import android.graphics.Color as AndroidColor

/**
 * Stateless dialog: everything it shows is derived from match on each composition, and both the
 * close icon and the bottom button call onDismiss.
 */
@Composable
fun MatchSummaryDialog(
    match: MatchHistoryItem,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Hours appear only from 3600 seconds up. For example, 3725 gives 3725/3600=1, 3725%3600/60=2
    // and 3725%60=5, so "1:02:05". A value of 754 gives "12:34".
    val duration = if (match.durationSecs >= 3600) {
        String.format("%d:%02d:%02d", match.durationSecs / 3600, match.durationSecs % 3600 / 60, match.durationSecs % 60)
    } else {
        String.format("%02d:%02d", match.durationSecs / 60, match.durationSecs % 60)
    }
    // Date(long) takes milliseconds since the epoch, and the medium format follows the device
    // locale, so the same timestamp can render differently on different phones.
    val date = DateFormat.getMediumDateFormat(context).format(Date(match.timestamp))

    // With equal set counts both flags are false, so neither side gets a trophy or team color.
    val homeWon = match.homeSets > match.guestSets
    val guestWon = match.guestSets > match.homeSets

    val stats = match.stats
    // The statistics section appears only when home aces, home winners, home unforced errors and
    // guest aces sum above zero. The other counters do not affect this check.
    val hasStats = stats.hAces + stats.hWinners + stats.hUnforced + stats.gAces > 0

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(24.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Rounded.Close, "Close")
                }
                Text(
                    "MATCH SUMMARY",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.secondary
                )
                // The bitmap is built synchronously inside the click handler. It reuses the
                // already formatted date and duration, so the shared image shows the same text as
                // the dialog.
                IconButton(onClick = {
                    val bitmap = generateSummaryBitmap(context, match, date, duration)
                    ShareUtils.shareBitmap(context, bitmap)
                }) {
                    Icon(Icons.Rounded.Share, "Share", tint = MaterialTheme.colorScheme.primary)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Summary Card
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(24.dp)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(match.boardName.uppercase(), fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, color = Color.Gray)
                    Text(date, fontSize = 12.sp, color = Color.Gray)
                    Spacer(modifier = Modifier.height(24.dp))

                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Home
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            // When there is no trophy, a spacer of the same 24dp height keeps both
                            // name columns vertically aligned.
                            if (homeWon) Icon(Icons.Rounded.EmojiEvents, null, modifier = Modifier.size(24.dp), tint = colorHome) else Spacer(Modifier.height(24.dp))
                            Text(match.homeName, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = if(homeWon) colorHome else Color.Black, textAlign = TextAlign.Center)
                            Text(match.homeSets.toString(), fontSize = 48.sp, fontWeight = FontWeight.Black, color = if(homeWon) colorHome else Color.Gray)
                        }

                        // VS
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("VS", color = Color.LightGray, fontWeight = FontWeight.Bold)
                             Spacer(modifier = Modifier.height(8.dp))
                            Text(duration, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                        }

                        // Guest
                         Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            if (guestWon) Icon(Icons.Rounded.EmojiEvents, null, modifier = Modifier.size(24.dp), tint = colorGuest) else Spacer(Modifier.height(24.dp))
                            Text(match.guestName, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = if(guestWon) colorGuest else Color.Black, textAlign = TextAlign.Center)
                            Text(match.guestSets.toString(), fontSize = 48.sp, fontWeight = FontWeight.Black, color = if(guestWon) colorGuest else Color.Gray)
                        }
                    }

                    // This uses the same hasStats rule as the bitmap, so the dialog and the shared
                    // image show or hide statistics together.
                    if (hasStats) {
                        Spacer(modifier = Modifier.height(16.dp))
                        HorizontalDivider(color = Color.LightGray.copy(alpha = 0.5f))
                        Spacer(modifier = Modifier.height(16.dp))

                        StatRow("Aces", stats.hAces, stats.gAces)
                        StatRow("Double Faults", stats.hDoubles, stats.gDoubles)
                        StatRow("Winners", stats.hWinners, stats.gWinners)
                        StatRow("Unforced Errors", stats.hUnforced, stats.gUnforced)
                        StatRow("Forced Errors", stats.hForced, stats.gForced)
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                    HorizontalDivider(color = Color.LightGray.copy(alpha = 0.5f))
                    Spacer(modifier = Modifier.height(16.dp))

                    // Sets List
                     match.setDetails.forEach { set ->
                         Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                             Text("Set ${set.setNumber}", color = Color.Gray, fontSize = 14.sp)
                             Row(verticalAlignment = Alignment.Top) {
                                 Text("${set.homeScore}", color = if (set.homeScore > set.guestScore) colorHome else Color.Black, fontWeight = if (set.homeScore > set.guestScore) FontWeight.Bold else FontWeight.Normal)
                                 Text(" - ", color = Color.LightGray)
                                 Text("${set.guestScore}", color = if (set.guestScore > set.homeScore) colorGuest else Color.Black, fontWeight = if (set.guestScore > set.homeScore) FontWeight.Bold else FontWeight.Normal)
                             }
                         }
                     }

                    Spacer(modifier = Modifier.height(32.dp))
                    Text("TENNINK", fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp, color = Color.LightGray)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // This button only dismisses the dialog; it does not navigate anywhere itself.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                Text("VIEW DETAILS")
            }
        }
    }
}

/**
 * Only the strictly larger value is black. On a tie, for example 3 and 3, both values are gray.
 */
@Composable
fun StatRow(label: String, hVal: Int, gVal: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("$hVal", fontWeight = FontWeight.Bold, color = if (hVal > gVal) Color.Black else Color.Gray)
        Text(label, fontSize = 12.sp, color = Color.Gray)
        Text("$gVal", fontWeight = FontWeight.Bold, color = if (gVal > hVal) Color.Black else Color.Gray)
    }
}

/**
 * Draws onto a fixed 800x1200 pixel bitmap, and anything placed below 1200 is clipped. With
 * statistics, the first set baseline lands at 655: 380 + 40 + 5×35 + 10 + 50. Without statistics
 * it lands at 430. Each further set adds 60, and the footer baseline is fixed at 1150.
 */
private fun generateSummaryBitmap(context: Context, match: MatchHistoryItem, date: String, duration: String): Bitmap {
    val width = 800
    val height = 1200 // Estimate plenty space
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Background
    canvas.drawColor(AndroidColor.WHITE)

    // This single Paint is shared by every draw call below, and each section overwrites only the
    // attributes it changes.
    val paint = Paint().apply {
        isAntiAlias = true
        color = AndroidColor.GRAY
        textAlign = Paint.Align.CENTER
        textSize = 24f
        typeface = Typeface.DEFAULT_BOLD
    }

    // 1. Header (Board Name)
    canvas.drawText(match.boardName.uppercase(), width / 2f, 60f, paint)

    // 2. Subheader (Date)
    paint.textSize = 28f
    paint.typeface = Typeface.DEFAULT
    canvas.drawText("$date", width / 2f, 100f, paint)

    // 3. Scores
    val homeWon = match.homeSets > match.guestSets
    val guestWon = match.guestSets > match.homeSets

    // Convert Compose Colors to Android Colors
    val homeColorInt = colorHome.toArgb()
    val guestColorInt = colorGuest.toArgb()

    paint.textSize = 40f
    paint.typeface = Typeface.DEFAULT_BOLD

    // Home Name
    paint.color = if (homeWon) homeColorInt else AndroidColor.BLACK
    // Alignment is still CENTER, so the home name centers at x=200 and the guest name at x=600.
    // Long names are not wrapped and can overlap.
    canvas.drawText(match.homeName, width * 0.25f, 200f, paint)

    // Guest Name
    paint.color = if (guestWon) guestColorInt else AndroidColor.BLACK
    canvas.drawText(match.guestName, width * 0.75f, 200f, paint)

    // Home Score
    paint.textSize = 120f
    paint.color = if (homeWon) homeColorInt else AndroidColor.LTGRAY
    canvas.drawText("${match.homeSets}", width * 0.25f, 320f, paint)

    // Guest Score
    paint.color = if (guestWon) guestColorInt else AndroidColor.LTGRAY
    canvas.drawText("${match.guestSets}", width * 0.75f, 320f, paint)

    // VS
    paint.color = AndroidColor.LTGRAY
    paint.textSize = 30f
    paint.typeface = Typeface.DEFAULT_BOLD
    // VS and the duration sit between the name baseline (200) and the score baseline (320),
    // centered on the page.
    canvas.drawText("VS", width / 2f, 250f, paint)
    paint.textSize = 24f
    paint.typeface = Typeface.DEFAULT
    canvas.drawText(duration, width / 2f, 290f, paint)

    // 4. Match Statistics
    var yPos = 380f
    val stats = match.stats
    val hasStats = stats.hAces + stats.hWinners + stats.hUnforced + stats.gAces > 0

    if (hasStats) {
        paint.strokeWidth = 2f
        // No color is set here, so the divider takes the LTGRAY left over from the VS and duration
        // drawing.
        canvas.drawLine(100f, yPos, width - 100f, yPos, paint)
        yPos += 40f

        // This local function captures yPos and advances it 35px per row. The home value is
        // right-aligned to end at x=280, and the guest value is left-aligned to start at x=520,
        // around the centered label.
        fun drawStat(label: String, hVal: Int, gVal: Int) {
            paint.color = AndroidColor.LTGRAY
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 24f
            paint.typeface = Typeface.DEFAULT
            canvas.drawText(label, width / 2f, yPos, paint)

            // Left Value
            paint.textAlign = Paint.Align.RIGHT
            paint.color = if (hVal > gVal) AndroidColor.BLACK else AndroidColor.LTGRAY
            paint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("$hVal", width / 2f - 120f, yPos, paint)

            // Right Value
            paint.textAlign = Paint.Align.LEFT
            paint.color = if (gVal > hVal) AndroidColor.BLACK else AndroidColor.LTGRAY
             canvas.drawText("$gVal", width / 2f + 120f, yPos, paint)
            yPos += 35f
        }

        drawStat("Aces", stats.hAces, stats.gAces)
        drawStat("Double Faults", stats.hDoubles, stats.gDoubles)
        drawStat("Winners", stats.hWinners, stats.gWinners)
        drawStat("Unforced Errors", stats.hUnforced, stats.gUnforced)
        drawStat("Forced Errors", stats.hForced, stats.gForced)
        // This extra gap keeps the last statistics row away from the divider that follows.
        yPos += 10f
    }

    // 5. Horizontal Line
    paint.strokeWidth = 2f
    paint.color = AndroidColor.LTGRAY
    canvas.drawLine(100f, yPos, width - 100f, yPos, paint)
    // The first set row is pushed 50px below the divider so its text does not touch the line.
    yPos += 50f

    // 6. Sets List
    paint.textSize = 32f
    // Alignment, color and typeface are reset on every row because the previous row left the Paint
    // right-aligned and bold. The textSize of 32 set before the loop stays in effect throughout.
    match.setDetails.forEach { set ->
        paint.textAlign = Paint.Align.LEFT
        paint.color = AndroidColor.GRAY
        paint.typeface = Typeface.DEFAULT
        canvas.drawText("Set ${set.setNumber}", 120f, yPos, paint)

        paint.textAlign = Paint.Align.RIGHT
        paint.color = AndroidColor.BLACK
        paint.typeface = Typeface.DEFAULT_BOLD
        // The right alignment at x=680 lines the score pairs up on a common right edge. Unlike the
        // dialog, set winners are not colored here.
        canvas.drawText("${set.homeScore}  -  ${set.guestScore}", width - 120f, yPos, paint)

        yPos += 60f
    }

    // 7. Footer
    paint.textAlign = Paint.Align.CENTER
    paint.color = AndroidColor.LTGRAY
    paint.textSize = 28f
    paint.typeface = Typeface.DEFAULT_BOLD
    // The footer is anchored to the bitmap's bottom at y=1150, whatever the content height, and
    // may overlap long set lists.
    canvas.drawText("TENNINK", width / 2f, height - 50f, paint)

    return bitmap
}
