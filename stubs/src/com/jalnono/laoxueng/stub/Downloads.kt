// Stand-in for the app's server (stubs/): the download service behind DownloadApi. Nothing is fetched
// from YouTube: a valid link joins an in-memory queue, and Chinese subtitles come from the files of the
// videos already in stubs/data.
package com.jalnono.laoxueng.stub

private val youtubeId = listOf(
    Regex("https?://(?:www\\.|m\\.)?youtube\\.com/watch\\?(?:.*&)?v=([A-Za-z0-9_-]{11})(?:&.*)?"),
    Regex("https?://youtu\\.be/([A-Za-z0-9_-]{11})(?:\\?.*)?"),
    Regex("https?://(?:www\\.)?youtube\\.com/shorts/([A-Za-z0-9_-]{11})(?:\\?.*)?"),
)

/** The 11-character video id, or null when the text is not a YouTube video link. */
private fun youtubeIdOf(url: String?): String? =
    url?.trim()?.let { u -> youtubeId.firstNotNullOfOrNull { it.matchEntire(u)?.groupValues?.get(1) } }

private fun StubState.videoByYoutubeId(id: String) = videos.firstOrNull { youtubeIdOf(it.youtubeUrl) == id }

/** Error codes: 1001 not a YouTube link, 1002 already in the library, 1003 already queued, 1010 proxy down. */
internal fun StubState.download(c: Call): Reply {
    val url = c.str("youtube_url")
    fun result(ok: Boolean, code: Int, message: String, extra: Map<String, Any?> = emptyMap()) =
        Reply(200, linkedMapOf<String, Any?>("is_success" to ok, "error_code" to code, "message" to message) + extra)
    val id = youtubeIdOf(url) ?: return result(false, 1001, "不是有效的 YouTube 视频链接")
    if (!proxyHealthy) return result(false, 1010, "代理不可用，请稍后再试")
    videoByYoutubeId(id)?.let { return result(false, 1002, "该视频已在库中", mapOf("video_id" to it.id)) }
    if (!downloadQueue.add(id)) return result(false, 1003, "该视频已在下载队列中")
    return result(true, 0, "已加入下载队列", mapOf("queue_position" to downloadQueue.size))
}

/**
 * For a video of the library: its Chinese SRT, or else its Chinese JSON subtitle, which this call
 * publishes on the video as an analysis would. Error codes: 1001 not a YouTube link, 1004 not in the library.
 */
internal fun StubState.chineseSubtitle(c: Call): Reply {
    val url = c.str("youtube_url").orEmpty()
    fun failed(code: Int, message: String, videoId: Int = 0) = Reply(200, linkedMapOf(
        "is_success" to false, "youtube_url" to url, "video_id" to videoId, "subtitle_filename" to null,
        "subtitle_cos_key" to null, "subtitle_url" to null, "error_code" to code, "message" to message,
    ))
    val id = youtubeIdOf(url) ?: return failed(1001, "不是有效的 YouTube 视频链接")
    val v = videoByYoutubeId(id) ?: return failed(1004, "该视频不在库中，请先提交下载")
    val path = v.zhSubtitle ?: v.zhJsonSubtitle!!.also { v.zhJsonPublished = true }
    return Reply(200, linkedMapOf(
        "is_success" to true, "youtube_url" to url, "video_id" to v.id,
        "subtitle_filename" to path.substringAfterLast('/'),
        "subtitle_cos_key" to "subtitles/$path",
        "subtitle_url" to c.url(path),
    ))
}

internal fun StubState.proxyHealth(): Reply {
    val up = (System.currentTimeMillis() - startedAt) / 1000
    return if (proxyHealthy) Reply(200, linkedMapOf(
        "status" to "healthy",
        "message" to "代理正常，已运行 $up 秒，下载队列 ${downloadQueue.size} 个",
        "detail" to linkedMapOf("is_success" to true, "error_code" to "OK", "message" to "代理连接正常"),
    )) else Reply(503, linkedMapOf(
        "status" to "unhealthy",
        "message" to "代理不可用",
        "detail" to linkedMapOf("is_success" to false, "error_code" to "PROXY_UNAVAILABLE", "message" to "代理连接失败，请稍后重试"),
    ))
}

/**
 * A known video is accepted and its Chinese JSON subtitle published at once (the app polls the
 * video's detail for zh_json_subtitle_url). Errors carry error_code and a detail object with the
 * message, as MainViewModel.parseReanalyzeError reads them; every response has an x-request-id header.
 */
internal fun StubState.reanalyze(c: Call): Reply {
    fun error(status: Int, code: String, message: String) = Reply(status, linkedMapOf(
        "is_success" to false, "error_code" to code, "detail" to linkedMapOf("message" to message),
    ))
    val id = c.int("video_id")?.takeIf { it > 0 } ?: return error(422, "INVALID_VIDEO_ID", "video_id 必须是正整数")
    val v = video(id) ?: return error(404, "VIDEO_NOT_FOUND", "视频不存在（video_id=$id）")
    v.reanalyzeCount++
    if (v.zhJsonSubtitle != null) v.zhJsonPublished = true
    return Reply(200, linkedMapOf("is_success" to true, "video_id" to v.id, "message" to "已提交分析任务"))
}
