/*
 * Builds a VideoItem for audio playback by merging a freshly fetched online record with the stored
 * recent entry field by field, then passes it to the view model, with isIntensive deciding whether
 * the speaking page opens.
 */
package com.jalnono.laoxueng

import android.net.Uri

// 打开音频时重新拉取线上视频详情，优先使用最新的音频和字幕地址，拉取失败时回退到最近记录。
internal suspend fun openRecentAudio(
    recent: RecentVideo,
    vm: MainViewModel,
    isIntensive: Boolean
) {
        // Without a videoId no fetch happens; runCatching turns any failure of getVideoDetail into
        // null, so every field falls back to the recent entry.
        val freshOnlineVideo = recent.videoId?.let { videoId ->
            runCatching { DictionaryService.api.getVideoDetail(videoId) }.getOrNull()
        }
        // Blank audio URLs count as missing; if neither source has one, the function returns
        // without opening anything.
        val playbackAudioUrl = freshOnlineVideo?.audioUrl?.takeIf { it.isNotBlank() }
            ?: recent.audioUrl?.takeIf { it.isNotBlank() }
            ?: return
        val subUri = vm.resolveSubtitleUri(freshOnlineVideo?.subtitleUrl, recent.subtitleUri)
        val jsonUri = vm.resolveSubtitleUri(freshOnlineVideo?.jsonSubtitleUrl, recent.jsonSubtitleUri)
        val zhUri = vm.resolveSubtitleUri(freshOnlineVideo?.zhSubtitleUrl, recent.zhSubtitleUri)
        val zhJsonUri = vm.resolveSubtitleUri(freshOnlineVideo?.zhJsonSubtitleUrl, recent.zhJsonSubtitleUri)
        // The id becomes 0 when neither source supplies one, and engLevelId and engLevelName come
        // only from the fresh record.
        vm.openOnlineAudio(
            Uri.parse(playbackAudioUrl),
            VideoItem(
                id = freshOnlineVideo?.id ?: recent.videoId ?: 0,
                videoUrl = freshOnlineVideo?.videoUrl ?: recent.uri,
                audioUrl = playbackAudioUrl,
                youtubeUrl = freshOnlineVideo?.youtubeUrl ?: recent.youtubeUrl,
                subtitleUrl = subUri?.toString(),
                jsonSubtitleUrl = jsonUri?.toString(),
                zhSubtitleUrl = zhUri?.toString(),
                zhJsonSubtitleUrl = zhJsonUri?.toString(),
                enTitle = freshOnlineVideo?.enTitle ?: recent.enTitle ?: recent.name,
                zhTitle = freshOnlineVideo?.zhTitle ?: recent.zhTitle ?: "",
                thumbUrl = freshOnlineVideo?.thumbUrl ?: recent.thumbUrl,
                level = freshOnlineVideo?.level ?: recent.level,
                engLevelId = freshOnlineVideo?.engLevelId,
                engLevelName = freshOnlineVideo?.engLevelName
            ),
            openSpeakingPage = isIntensive
        )
}
