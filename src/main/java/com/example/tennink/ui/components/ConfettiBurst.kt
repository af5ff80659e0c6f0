/*
 * Each nonzero change of trigger spawns a burst of 30 randomized particles and adds it to a
 * snapshot state list together with its own Animatable progress. A separate coroutine animates
 * that progress from 0 to 1 over 2500 ms and then removes the burst. The Canvas redraws every
 * burst still in the list from its current progress, so several bursts can overlap. Each particle
 * moves along a straight throw scaled by progress plus a downward term that grows with progress
 * squared, and is drawn as a colored rectangle or a bagel emoji.
 */
package com.example.tennink.ui.components

import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.launch

@Composable
fun ConfettiBurst(
    trigger: Int,
    isLeft: Boolean,
    color: Color,
    isBagel: Boolean = false
) {
    // Активные вспышки конфетти
    val activeBursts = remember { mutableStateListOf<ActiveBurst>() }
    val scope = rememberCoroutineScope()

    LaunchedEffect(trigger) {
        // A trigger of 0 spawns nothing, so the first composition stays empty until the value
        // changes.
        if (trigger == 0) return@LaunchedEffect

        val particles = List(30) {
            ConfettiData(
                color = if (Random.nextBoolean()) color else Color.White,
                angle = Math.toRadians(Random.nextDouble(0.0, 360.0)),
                speed = Random.nextFloat() * 1000f + 800f,
                rotation = Random.nextFloat() * 360f,
                rotSpeed = Random.nextFloat() * 600f - 300f,
                w = Random.nextFloat() * 20f + 20f,
                h = Random.nextFloat() * 10f + 12f
            )
        }

        val progress = Animatable(0f)
        val newBurst = ActiveBurst(trigger, isLeft, isBagel, particles, progress)
        activeBursts.add(newBurst)

        // Launching in the remembered scope rather than the effect's own coroutine keeps earlier
        // bursts animating and being removed when a new trigger restarts the effect.
        scope.launch {
            progress.animateTo(1f, tween(2500, easing = LinearOutSlowInEasing))
            activeBursts.remove(newBurst)
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val bagelPaint = Paint().apply {
            textSize = 60f
            textAlign = Paint.Align.CENTER
        }

        activeBursts.forEach { burst ->
            val p = burst.progress.value
            
            // Bursts start at one quarter or three quarters of the width, at 45% of the height.
            val baseX = if (burst.isLeft) size.width * 0.25f else size.width * 0.75f
            val baseY = size.height * 0.45f

            burst.particles.forEach { particle ->
                val dx = particle.speed * cos(particle.angle).toFloat() * p * 0.85f
                // The quadratic term acts as gravity: at p = 0.5 it adds 1400 × 0.25 = 350 px of
                // drop.
                val dy = particle.speed * sin(particle.angle).toFloat() * p * 0.85f + (1400f * p * p)
                // Alpha reaches 0 at p ≈ 0.91, so particles disappear shortly before progress
                // ends.
                val alpha = (1f - p * 1.1f).coerceIn(0f, 1f)
                
                if (alpha > 0f) {
                    val x = baseX + dx
                    val y = baseY + dy
                    val angle = particle.rotation + particle.rotSpeed * p
                    
                    rotate(angle, Offset(x, y)) {
                        if (burst.isBagel) {
                            // One Paint is shared by all emoji, so its 0–255 alpha is reset before
                            // each draw.
                            drawContext.canvas.nativeCanvas.drawText("🥯", x, y + 20f, bagelPaint.apply { this.alpha = (255 * alpha).toInt() })
                        } else {
                            drawRect(
                                color = particle.color.copy(alpha = alpha),
                                topLeft = Offset(x, y),
                                size = Size(particle.w, particle.h)
                            )
                        }
                    }
                }
            }
        }
    }
}
