/*
 * Opens the shared intensive-listening screen in audio-only mode, forwarding every argument
 * unchanged and fixing isAudioOnly to true.
 */
package com.jalnono.laoxueng

import android.net.Uri
import androidx.compose.runtime.Composable

@Composable
fun AudioIntensiveListeningPage(
    audioUri: Uri,
    subtitleUri: Uri?,
    jsonSubtitleUri: Uri?,
    title: String,
    thumbUrl: String?,
    onExit: () -> Unit,
    onCourseComplete: () -> Unit
) {
    // Either subtitle URI may be null; both are passed through as given.
    IntensiveListeningPage(
        audioUri = audioUri,
        subtitleUri = subtitleUri,
        jsonSubtitleUri = jsonSubtitleUri,
        title = title,
        isAudioOnly = true,
        thumbUrl = thumbUrl,
        onExit = onExit,
        onCourseComplete = onCourseComplete
    )
}
