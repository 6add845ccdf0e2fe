/*
 * Keeps a video screen's playback and control UI state in Compose snapshot state, so composables
 * reading any field recompose when it changes; one instance is kept per composition through
 * rememberVideoPlayerState.
 */
package com.jalnono.laoxueng.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class VideoPlayerState {
    var currentPosition by mutableLongStateOf(0L)
    var totalDuration by mutableLongStateOf(0L)
    var bufferedPosition by mutableLongStateOf(0L)
    var isPlayingState by mutableStateOf(false)
    var isBuffering by mutableStateOf(false)
    var showBufferingIndicator by mutableStateOf(false)
    var playbackError by mutableStateOf<String?>(null)
    var isDraggingSlider by mutableStateOf(false)
    var playbackSpeed by mutableFloatStateOf(1f)
    var isSpeedMenuExpanded by mutableStateOf(false)
    var showControls by mutableStateOf(true)
    /**
     * Starts at the construction time and, like markInteraction, uses wall-clock milliseconds.
     */
    var lastInteractionTime by mutableLongStateOf(System.currentTimeMillis())
    
    fun markInteraction() {
        lastInteractionTime = System.currentTimeMillis()
    }
}

@Composable
fun rememberVideoPlayerState(): VideoPlayerState {
    // With no keys, the same state survives recomposition but is recreated after leaving
    // composition.
    return remember { VideoPlayerState() }
}
