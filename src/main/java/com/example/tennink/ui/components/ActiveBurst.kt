package com.example.tennink.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// A class to hold the state for a single explosion on screen
internal data class ActiveBurst(
    val id: Int,
    val isLeft: Boolean,
    val isBagel: Boolean,
    val particles: List<ConfettiData>,
    val progress: Animatable<Float, AnimationVector1D>
)
