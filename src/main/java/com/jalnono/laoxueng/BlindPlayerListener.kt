/*
 * Copies ExoPlayer events into Compose state: it updates the playing flag, moves the position to
 * the end when playback finishes, opens the finished dialog for items not yet completed, and shows
 * a toast on errors.
 */
package com.jalnono.laoxueng

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class BlindPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val durationMs: Float,
    private val item: BlindTrainingItem,
    private val positionMsState: MutableFloatState,
    private val showFinishedDialogState: MutableState<Boolean>,
    private val context: Context,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            isPlayingState.value = false
            // Sets the position to the duration given at construction, so the bar shows the end of
            // the track.
            positionMsState.floatValue = durationMs
            // Only items not yet marked completed open the finished dialog, so replaying a
            // completed item just stops.
            if (!item.completed) showFinishedDialogState.value = true
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Clears the playing flag so the UI stops showing playback after a failure.
        isPlayingState.value = false
        Toast.makeText(context, "音频播放失败", Toast.LENGTH_SHORT).show()
    }
}
