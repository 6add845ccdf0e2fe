/*
 * Releases the MediaController future, whether still pending or connected, when its Compose effect
 * ends, then sets the shared state to null so readers never see a released controller.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

class ControllerFutureDisposable(
    private val controllerFuture: ListenableFuture<MediaController>,
    private val controllerState: MutableState<MediaController?>
) : DisposableEffectResult {
    override fun dispose() {
        MediaController.releaseFuture(controllerFuture)
        controllerState.value = null
    }
}
