package com.jalnono.laoxueng

import android.net.Uri

/** 打开在线视频。 */
private class OpenOnlineVideoAction(
    private val viewModel: MainViewModel
) : (Uri, Uri?, VideoItem, Boolean) -> Unit {
    /**
     * A null audioUri is passed through as is, with no check or substitution here.
     */
    override fun invoke(
        videoUri: Uri,
        audioUri: Uri?,
        item: VideoItem,
        silentToast: Boolean
    ) {
        viewModel.openOnlineVideo(videoUri, audioUri, item, silentToast)
    }
}
