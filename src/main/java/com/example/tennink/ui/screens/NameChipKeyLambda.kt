/*
 * Turns a per-name key function into an index-based key lookup.
 */
package com.example.tennink.ui.screens

class NameChipKeyLambda (
    val key: (String) -> Any,
    val items: List<String>,
    ): (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
        }
