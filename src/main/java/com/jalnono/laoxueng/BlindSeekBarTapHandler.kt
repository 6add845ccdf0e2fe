/*
 * Turns a tap on the seek bar into a seek fraction from 0 to 1 and passes it to onSeek.
 */
package com.jalnono.laoxueng

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class BlindSeekBarTapHandler(
    private val onSeek: (Float) -> Unit,
    private val widthPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The fraction is tap x divided by widthPx, then clamped: on a 300 px bar a tap at x 75
        // gives 0.25, and x 320 gives 1.
        detectTapGestures(
            onTap = { offset ->
                onSeek((offset.x / widthPx).coerceIn(0f, 1f))
            },
        )
    }
}
