package com.jalnono.laoxueng.lookup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.exoplayer.ExoPlayer

/** 创建发音组件，并在离开组合时释放其 ExoPlayer。 */
@Composable
fun rememberPronunciationPlayer(): PronunciationPlayer {
    val context = LocalContext.current
    val pronunciation = remember { PronunciationPlayer(ExoPlayer.Builder(context).build()) }

    // The key never changes once remembered, so release runs only when leaving composition.
    DisposableEffect(pronunciation) {
        onDispose { pronunciation.release() }
    }

    return pronunciation
}
