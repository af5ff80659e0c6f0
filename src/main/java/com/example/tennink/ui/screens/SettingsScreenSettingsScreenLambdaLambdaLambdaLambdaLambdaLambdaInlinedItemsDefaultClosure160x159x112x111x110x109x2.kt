package com.example.tennink.ui.screens

class SettingsScreenSettingsScreenLambdaLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure160x159x112x111x110x109x2 (
    val key: (String) -> Any,
    val items: List<String>,
    ): (Int) -> Any {
    /**
     * Maps a list index to the caller's key for that string; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
        }
