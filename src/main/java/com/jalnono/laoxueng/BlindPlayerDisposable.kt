/*
 * Ends a Compose disposable effect by detaching the listener from the ExoPlayer and then releasing
 * the player.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class BlindPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
