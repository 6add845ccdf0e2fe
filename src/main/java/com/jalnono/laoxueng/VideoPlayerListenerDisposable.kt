/*
 * Removes a player listener from a MediaController when the Compose effect that returns this
 * result is disposed, so its callbacks stop after that point.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.session.MediaController

// 自定义的 DisposableEffectResult
class VideoPlayerListenerDisposable(
    private val controller: MediaController,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        controller.removeListener(listener)
    }
}
