package com.example.tennink.ui.screens

// Snapshot of the settings screen values; the short field names show up in toString().
data class SettingsPayload(
    val h: String, val g: String,
    val w: Int, val c: Boolean,
    val hap: Boolean, val t: Int, val a: Boolean,
    val na: Boolean, val sp: Boolean,
    val tb: Boolean, val tbp: Int,
    val ftb: Boolean, val ml: Int,
    val pro: Boolean
)
