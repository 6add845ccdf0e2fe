package com.jalnono.laoxueng.lookup

import android.net.Uri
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
