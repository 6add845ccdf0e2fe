/*
 * Detaches the quiz listener from an ExoPlayer and releases the player when the Compose effect is
 * disposed.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: QuizPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before the player is released.
        player.removeListener(listener)
        player.release()
    }
}
