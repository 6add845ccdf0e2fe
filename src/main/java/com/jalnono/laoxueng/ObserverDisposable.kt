/*
 * Compose effect cleanup that removes a lifecycle observer from its owner's lifecycle, so that the
 * observer stops getting events once the effect is disposed.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
