/*
 * Mirrors each player cue update into a Compose string state, joining cues with newlines.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.text.Cue

// Define the custom Listener class
class CueTextListener(private val currentCues: MutableState<String>) : Player.Listener {
    override fun onCues(cues: List<Cue>) {
        // Textless cues become empty lines.
        currentCues.value = cues.joinToString("\n") { it.text?.toString() ?: "" }
    }
}
