/*
 * Compose effect cleanup for the listening player: it saves session progress first, then removes
 * the listener before releasing the player, so that no callback writes state during or after
 * release.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import com.jalnono.laoxueng.listening.ListeningSessionState

internal class ListeningPlaybackDisposable(
    private val session: ListeningSessionState,
    private val player: ExoPlayer,
    private val listener: IntensiveListeningPageListener,
) : DisposableEffectResult {
    override fun dispose() {
        session.saveProgress()
        player.removeListener(listener)
        player.release()
    }
}
