/*
 * Downloads an online subtitle on the IO dispatcher, points the view model's matching subtitle
 * field at the local file, records it against the video in the recent list, then refreshes that
 * list. If the download yields no file, nothing is changed.
 */
package com.jalnono.laoxueng

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun cacheOnlineSubtitle(
    kind: MainViewModel.SubtitleKind,
    model: MainViewModel,
    videoUriStr: String,
    remoteSubtitleUrl: String
) {
    // 在线字幕下载放到 IO 线程执行。
    val localFile = withContext(Dispatchers.IO) {
        cacheOnlineSubtitleLocalFile(kind, remoteSubtitleUrl, model)
    }
    if (localFile != null) {
        val localUri = Uri.fromFile(localFile)
        // Each of the four kinds sets its own URI field, and the same kind picks which flag below
        // is true.
        when (kind) {
            MainViewModel.SubtitleKind.ENGLISH -> model.subtitleUri = localUri
            MainViewModel.SubtitleKind.CHINESE -> model.zhSubtitleUri = localUri
            MainViewModel.SubtitleKind.JSON -> model.jsonSubtitleUri = localUri
            MainViewModel.SubtitleKind.ZH_JSON -> model.zhJsonSubtitleUri = localUri
        }
        RecentVideosManager.updateSubtitle(
            model.context,
            videoUriStr,
            localUri.toString(),
            isZh = kind == MainViewModel.SubtitleKind.CHINESE,
            isJson = kind == MainViewModel.SubtitleKind.JSON,
            isZhJson = kind == MainViewModel.SubtitleKind.ZH_JSON
        )
        model.refreshRecentVideos()
    }
}
