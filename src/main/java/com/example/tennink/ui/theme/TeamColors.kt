package com.example.tennink.ui.theme

// The same team colours under the names the stats and summary screens use.
val colorHome = ColorHome
val colorGuest = ColorGuest
