/*
 * Adapts viewModel.openOnlineAudio to a three-argument function type, passing the audio URI, item
 * and intensive flag through unchanged and in order.
 */
package com.jalnono.laoxueng

import android.net.Uri

/** 打开在线音频。 */
private class OpenOnlineAudioAction(
    private val viewModel: MainViewModel
) : (Uri, VideoItem, Boolean) -> Unit {
    override fun invoke(
        audioUri: Uri,
        item: VideoItem,
        openIntensive: Boolean
    ) {
        viewModel.openOnlineAudio(audioUri, item, openIntensive)
    }
}
