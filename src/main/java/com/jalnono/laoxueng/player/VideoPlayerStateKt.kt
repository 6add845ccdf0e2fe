package com.jalnono.laoxueng.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberVideoPlayerState(): VideoPlayerState {
    // Plain remember, so state is lost on configuration change.
    return remember { VideoPlayerState() }
}
