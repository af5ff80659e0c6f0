/*
 * Stores each chosen Color in the hCol int state as its packed ARGB integer.
 */
package com.example.tennink.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

private class HColorUpdater(private val hCol: MutableIntState) : (Color) -> Unit {
    override fun invoke(col: Color) {
        hCol.intValue = col.toArgb()
    }
}
