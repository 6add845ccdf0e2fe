/*
 * Dispose result that releases nothing, for effects without cleanup.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {
        // Do nothing
    }
}
