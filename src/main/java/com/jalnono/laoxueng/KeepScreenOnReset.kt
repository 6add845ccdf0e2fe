/*
 * Compose effect cleanup that turns keepScreenOn off on the view once the effect is disposed.
 */
package com.jalnono.laoxueng

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnReset(
    private val composeView: View,
) : DisposableEffectResult {
    override fun dispose() {
        composeView.keepScreenOn = false
    }
}
