/*
 * Holds one particle's random color, direction, speed, spin and rectangle size.
 */
package com.example.tennink.ui.components

import androidx.compose.ui.graphics.Color

internal data class ConfettiData(
    val color: Color,
    val angle: Double,
    val speed: Float,
    val rotation: Float,
    val rotSpeed: Float,
    val w: Float,
    val h: Float
)
