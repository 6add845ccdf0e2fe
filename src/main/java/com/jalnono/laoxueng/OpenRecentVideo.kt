/*
 * Reopens a recently watched video, preferring freshly fetched server details and falling back
 * field by field to the stored entry. The merged values are first saved back through
 * RecentVideosManager and the recent list is refreshed. Next, the view model's current video, four
 * subtitle URIs, YouTube link, id and listening mode are set. Last, each subtitle is passed to
 * cacheIfRemote along with the resolved video URL.
 */
package com.jalnono.laoxueng

import android.net.Uri

internal suspend fun MainViewModel.openRecentVideo(
    recent: RecentVideo,
    openIntensive: Boolean
) {
    // Falls back to the stored entry when the latest details can't be fetched.
    val latest = recent.videoId?.let { id ->
        runCatching { fetchVideoDetail(id) }.getOrNull()
    }

    val resolvedUri = Uri.parse(latest?.videoUrl ?: recent.uri)
    val resolvedSubtitleUri = resolveSubtitleUri(latest?.subtitleUrl, recent.subtitleUri)
    val resolvedJsonSubtitleUri = resolveSubtitleUri(latest?.jsonSubtitleUrl, recent.jsonSubtitleUri)
    val resolvedZhSubtitleUri = resolveSubtitleUri(latest?.zhSubtitleUrl, recent.zhSubtitleUri)
    val resolvedZhJsonSubtitleUri = resolveSubtitleUri(latest?.zhJsonSubtitleUrl, recent.zhJsonSubtitleUri)
    // The same mode is stored with the saved entry and decides whether intensive listening is
    // shown.
    val entryMode = if (openIntensive) ListeningEntryMode.INTENSIVE else ListeningEntryMode.EXTENSIVE

    // Each resolved subtitle is saved in its own field: English, English JSON, Chinese, Chinese JSON.
    RecentVideosManager.saveVideo(
        context = getContext(),
        uri = resolvedUri.toString(),
        name = latest?.enTitle ?: recent.name,
        youtubeUrl = latest?.youtubeUrl ?: recent.youtubeUrl,
        zhSubtitleUri = resolvedZhSubtitleUri?.toString(),
        zhJsonSubtitleUri = resolvedZhJsonSubtitleUri?.toString(),
        jsonSubtitleUri = resolvedJsonSubtitleUri?.toString(),
        enTitle = latest?.enTitle ?: recent.enTitle,
        zhTitle = latest?.zhTitle ?: recent.zhTitle,
        thumbUrl = latest?.thumbUrl ?: recent.thumbUrl,
        level = latest?.level ?: recent.level,
        videoId = latest?.id ?: recent.videoId,
        listeningMode = entryMode,
        subtitleUri = resolvedSubtitleUri?.toString(),
        audioUrl = latest?.audioUrl ?: recent.audioUrl
    )
    // Runs after saveVideo so the refreshed list holds the values just written.
    refreshRecentVideos()

    setVideoUri(resolvedUri)
    setSubtitleUri(resolvedSubtitleUri)
    setJsonSubtitleUri(resolvedJsonSubtitleUri)
    setZhSubtitleUri(resolvedZhSubtitleUri)
    setZhJsonSubtitleUri(resolvedZhJsonSubtitleUri)
    setCurrentYoutubeUrl(latest?.youtubeUrl ?: recent.youtubeUrl)
    setCurrentVideoId(latest?.id ?: recent.videoId)
    setShowIntensiveListening(entryMode == ListeningEntryMode.INTENSIVE)

    // All four cacheIfRemote calls get this same video URL string.
    val videoUrlStr = resolvedUri.toString()
    cacheIfRemote(videoUrlStr, resolvedSubtitleUri, MainViewModel.SubtitleKind.ENGLISH)
    cacheIfRemote(videoUrlStr, resolvedJsonSubtitleUri, MainViewModel.SubtitleKind.JSON)
    cacheIfRemote(videoUrlStr, resolvedZhSubtitleUri, MainViewModel.SubtitleKind.CHINESE)
    cacheIfRemote(videoUrlStr, resolvedZhJsonSubtitleUri, MainViewModel.SubtitleKind.ZH_JSON)
}
