/*
 * Mirrors ExoPlayer play and end events into Compose state, so the quiz UI shows whether audio is
 * playing and where the position sits.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class QuizPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val durationMs: Float,
    private val positionMsState: MutableFloatState
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            isPlayingState.value = false
            // The end position is pinned to the durationMs fixed at construction, so a progress
            // display reads full even if the last position update fell short.
            positionMsState.floatValue = durationMs
        }
    }
}
