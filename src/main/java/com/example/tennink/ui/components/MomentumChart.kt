/*
 * Draws a match momentum graph. The list of game winners becomes a running score, +1 for each home
 * game and -1 for each guest game. A Canvas plots that score as a line around a dashed centerline,
 * scaled so the largest lead reaches the top or bottom edge, with a translucent gradient fill
 * between the line and the center. A header sits above the plot and Start, Match Progress and End
 * labels sit below it. An empty list renders nothing.
 */
package com.example.tennink.ui.components

import android.graphics.LinearGradient
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tennink.ui.theme.ColorGuest
import com.example.tennink.ui.theme.ColorHome
import kotlin.math.abs

@Composable
fun MomentumChart(
    gameWinners: List<Boolean>, // true for HOME, false for GUEST
    modifier: Modifier = Modifier
) {
    // Returning here keeps points at two or more entries, so xStep below never divides by zero.
    if (gameWinners.isEmpty()) return

    var current = 0f
    // Starting at 0 makes the line begin on the centerline, and points ends with gameWinners.size
    // + 1 entries; for example [true, true, false] gives 0, 1, 2, 1.
    val points = mutableListOf(0f) // Start
    gameWinners.forEach { isHomeWinner ->
        current += if (isHomeWinner) 1f else -1f
        points.add(current)
    }

    // Takes the largest absolute lead, floored at 3 so short or close matches are not stretched to
    // full height; for 0, 1, 2, 1 it is 3, and for a lead of 5 it is 5.
    val maxVal = points.maxOf { abs(it) }.coerceAtLeast(3f)

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "MATCH MOMENTUM",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                .padding(vertical = 8.dp)
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val width = size.width
                val height = size.height
                val verticalCenter = height / 2f

                // Horizontal centerline (tie point)
                drawLine(
                    color = Color.Gray.copy(alpha = 0.2f),
                    start = Offset(0f, verticalCenter),
                    end = Offset(width, verticalCenter),
                    strokeWidth = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                )

                // Spreads the points evenly across the full width; with four points each step is a
                // third of the width.
                val xStep = width / (points.size - 1)
                // Maps maxVal onto half the height, so the biggest lead touches the top or bottom
                // edge.
                val scaleY = (verticalCenter) / maxVal

                // The path is later stroked with a vertical gradient over the canvas height, so
                // parts above the center tint toward the home color, parts near it turn gray, and
                // parts below tint toward the guest color.
                val path = Path()
                points.forEachIndexed { index, value ->
                    val x = index * xStep
                    // Subtracting puts home leads above the center, because canvas y grows
                    // downward; a value of 2 with maxVal 3 on a 100px height gives y = 50 - 33.3 =
                    // 16.7.
                    val y = verticalCenter - (value * scaleY)
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }

                // Draw the line
                drawPath(
                    path = path,
                    brush = Brush.verticalGradient(
                        0f to ColorHome,
                        0.5f to Color.Gray,
                        1f to ColorGuest
                    ),
                    style = Stroke(
                        width = 4f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )

                // Fill area under/above the line relative to center
                val fillPath = android.graphics.Path(path.asAndroidPath())
                // The copied line is closed back along the center from its right end to its left
                // start, so the fill covers only the area between the curve and the centerline.
                fillPath.lineTo(width, verticalCenter)
                fillPath.lineTo(0f, verticalCenter)
                fillPath.close()

                drawIntoCanvas { canvas ->
                    val paint = android.graphics.Paint().apply {
                        // With null positions the three colors are spaced evenly over the full
                        // height: home at the top, transparent at the middle and guest at the
                        // bottom, so the fill fades out near the center.
                        shader = LinearGradient(
                            0f, 0f, 0f, height,
                            intArrayOf(
                                ColorHome.copy(alpha = 0.2f).toArgb(),
                                Color.Transparent.toArgb(),
                                ColorGuest.copy(alpha = 0.2f).toArgb()
                            ),
                            null,
                            Shader.TileMode.CLAMP
                        )
                    }
                    // Drawn through the native canvas because the fill uses an android.graphics
                    // Path and Paint shader; it comes after the stroke, so it lies over the line.
                    canvas.nativeCanvas.drawPath(fillPath, paint)
                }
            }
        }
        
        // SpaceBetween pins Start and End to the edges, lining them up with the first and last
        // points.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Start", fontSize = 9.sp, color = Color.Gray)
            Text("Match Progress", fontSize = 9.sp, color = Color.Gray)
            Text("End", fontSize = 9.sp, color = Color.Gray)
        }
    }
}
