/*
 * Mirrors ExoPlayer callbacks into Compose state that the listening page reads: a playing flag, a
 * buffering flag, the duration once ready, and an error message. The player reference is used only
 * to read the duration when playback becomes ready.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class IntensiveListeningPageListener(
    private val isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val isBufferingState: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val isAudioOnly: Boolean,
    private val loadErrorState: MutableState<String?>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBufferingState.value = playbackState == Player.STATE_BUFFERING
        // Duration can still be an unset negative value at this point, so clamping keeps the state
        // at 0 or above.
        if (playbackState == Player.STATE_READY) durationState.longValue = player.duration.coerceAtLeast(0L)
    }
    override fun onPlayerError(error: PlaybackException) {
        // The message varies only by the audio-only flag; buffering is cleared so the state does
        // not stay true after a failure.
        loadErrorState.value = if (isAudioOnly) "音频加载失败，请检查网络后重试" else "视频加载失败，请检查网络后重试"
        isBufferingState.value = false
    }
}
