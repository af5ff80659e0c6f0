/*
 * Turns a stream of press interactions into a boolean state: a press sets it true, and a release
 * or cancel sets it false.
 */
package com.example.tennink.ui.components

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PressedStateCollector(
    private val isPressed: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Any other interaction kind falls through the when and leaves the state unchanged.
        when (interaction) {
            is PressInteraction.Press ->
                isPressed.value = true

            is PressInteraction.Release ->
                isPressed.value = false

            is PressInteraction.Cancel ->
                isPressed.value = false
        }
    }
}
