/*
 * Stores each chosen Color in the gCol int state as its packed ARGB integer.
 */
package com.example.tennink.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

private class GColorUpdater(private val gCol: MutableIntState) : (Color) -> Unit {
    override fun invoke(col: Color) {
        gCol.intValue = col.toArgb()
    }
}
