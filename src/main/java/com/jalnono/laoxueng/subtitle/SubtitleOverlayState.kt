/*
 * Holds the Compose-observable state of the subtitle overlay: the display mode and a mode notice,
 * the font size, drag offsets for the English and Chinese subtitles, the dialog and the audio
 * panel, measured layout sizes, and the index of the current cue in each language. Font size and
 * offsets start from SharedPreferences values with fallbacks, but nothing here writes them back.
 * rememberSubtitleOverlayState keeps a single instance across recompositions.
 */
package com.jalnono.laoxueng.subtitle

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize

/** Compose state holder for the subtitle overlay. */
class SubtitleOverlayState(
    prefs: SharedPreferences,
    initialAudioPanelOffsetY: Float,
    initialDialogOffsetY: Float,
) {
    var subtitleMode by mutableStateOf(SubtitleMode.ENGLISH)
    var subtitleModeNotice by mutableStateOf<String?>(null)
    var subtitleFontSize by mutableFloatStateOf(prefs.getFloat("subtitle_font_size", 24f))
    var offsetY by mutableFloatStateOf(prefs.getFloat("subtitle_offset_y", 0f))
    var zhOffsetY by mutableFloatStateOf(prefs.getFloat("zh_subtitle_offset_y", 0f))
    var playerSize by mutableStateOf(IntSize.Zero)
    var subtitleSize by mutableStateOf(IntSize.Zero)
    var zhSubtitleSize by mutableStateOf(IntSize.Zero)
    var dialogOffsetX by mutableFloatStateOf(prefs.getFloat("dialog_offset_x", 0f))
    /**
     * The dialog's Y offset falls back to the caller's initial value when the key is missing,
     * while its X offset falls back to 0.
     */
    var dialogOffsetY by mutableFloatStateOf(prefs.getFloat("dialog_offset_y", initialDialogOffsetY))
    var audioPanelOffsetY by mutableFloatStateOf(
        prefs.getFloat("audio_panel_offset_y", initialAudioPanelOffsetY)
    )
    /**
     * -1 means no cue is active; the Chinese index follows the same rule.
     */
    var currentSubtitleIndex by mutableIntStateOf(-1)
    var currentZhSubtitleIndex by mutableIntStateOf(-1)
}

@Composable
fun rememberSubtitleOverlayState(
    prefs: SharedPreferences,
    initialAudioPanelOffsetY: Float,
    initialDialogOffsetY: Float,
): SubtitleOverlayState = remember {
    // remember has no keys, so prefs and both initial offsets are read only on first composition,
    // and later changes to these arguments are ignored.
    SubtitleOverlayState(
        prefs = prefs,
        initialAudioPanelOffsetY = initialAudioPanelOffsetY,
        initialDialogOffsetY = initialDialogOffsetY,
    )
}
