package com.example.tennink.ui.theme

import androidx.compose.ui.graphics.Color

// The two team colours: home blue, guest red.
val ColorHome = Color(0xFF1E88E5)
val ColorGuest = Color(0xFFE53935)
