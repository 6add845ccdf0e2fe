package com.jalnono.laoxueng.lookup

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

class PronunciationPlayer(
    private val player: ExoPlayer
) {
    /**
     * Each call replaces the current item, so a pronunciation still playing is cut off.
     */
    fun pronounce(word: String) {
        player.setMediaItem(MediaItem.fromUri("https://dict.youdao.com/dictvoice?audio=$word"))
        player.prepare()
        player.play()
    }

    internal fun release() {
        player.release()
    }
}
