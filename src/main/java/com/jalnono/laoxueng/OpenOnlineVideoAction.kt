package com.jalnono.laoxueng

import android.net.Uri

/** 打开在线视频。 */
private class OpenOnlineVideoAction(
    private val viewModel: MainViewModel
) : (Uri, Uri?, VideoItem, Boolean) -> Unit {
    /**
     * A null subtitleUri is passed through as is, with no check or substitution here.
     */
    override fun invoke(
        videoUri: Uri,
        subtitleUri: Uri?,
        item: VideoItem,
        openIntensive: Boolean
    ) {
        viewModel.openOnlineVideo(videoUri, subtitleUri, item, openIntensive)
    }
}
