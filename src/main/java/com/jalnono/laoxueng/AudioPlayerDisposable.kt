/*
 * Cleans up audio playback when a Compose effect is disposed: with both a URI and a controller
 * present, it saves position and duration for that URI, then stops the controller; the ExoPlayer
 * is released either way.
 */
package com.jalnono.laoxueng

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController

class AudioPlayerDisposable(private val videoUri: Uri?, private val context: Context, private val audioPlayer: ExoPlayer, private val controllerState: State<MediaController?>) :
    DisposableEffectResult {
    override fun dispose() {
        val controller = controllerState.value
        if (videoUri != null && controller != null) {
            // 保存播放进度后停止播放
            val currentPosition = controller.currentPosition
            // An unknown duration is reported as a negative value, so it is clamped to zero before
            // saving.
            val duration = controller.duration.coerceAtLeast(0L)
            RecentVideosManager.savePlaybackPosition(context, videoUri.toString(), currentPosition, duration)
            controller.stop()
        }
        audioPlayer.release()
    }

}
