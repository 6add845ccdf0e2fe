package com.jalnono.laoxueng.lookup

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

// A setting (JVM system property) whose default is the voice service's address, so tests and the
// start can point pronunciations at a server on this machine.
private val VOICE_BASE_URL = System.getProperty("laoxueng.voiceBaseUrl", "https://dict.youdao.com/")

class PronunciationPlayer(
    private val player: ExoPlayer
) {
    /**
     * Each call replaces the current item, so a pronunciation still playing is cut off. The word is
     * encoded, so a phrase such as "wind up" reaches the server whole.
     */
    fun pronounce(word: String) {
        player.setMediaItem(MediaItem.fromUri("${VOICE_BASE_URL}dictvoice?audio=${Uri.encode(word)}"))
        player.prepare()
        player.play()
    }

    internal fun release() {
        player.release()
    }
}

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
