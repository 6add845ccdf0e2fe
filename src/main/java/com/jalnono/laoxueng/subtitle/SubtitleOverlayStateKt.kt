package com.jalnono.laoxueng.subtitle

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberSubtitleOverlayState(
    prefs: SharedPreferences,
    initialAudioPanelOffsetY: Float,
    initialDialogOffsetY: Float,
): SubtitleOverlayState = remember {
    // No remember keys: later prefs or initial offsets are ignored while this state stays in
    // composition.
    SubtitleOverlayState(
        prefs = prefs,
        initialAudioPanelOffsetY = initialAudioPanelOffsetY,
        initialDialogOffsetY = initialDialogOffsetY,
    )
}
