/*
 * Manages a most-recent-first list of RecentVideo entries without mutating it: each function takes
 * a list and returns either a new list or a value read from it. Entries are identified through
 * matches, by videoId or by a key compared against uri and audioUrl. upsertFront merges an entry
 * into the list and moves it to the front, updateProgress writes saved positions, and progress
 * reads them back.
 */
package com.jalnono.laoxueng

object RecentListEditor {
    const val MAX_RECENT_COUNT = 10

    /**
     * An entry matches when its videoId equals a non-null videoId, or when a non-null key equals
     * its uri or its audioUrl.
     */
    fun matches(entry: RecentVideo, videoId: Int?, key: String?): Boolean =
        (videoId != null && entry.videoId == videoId) ||
            (key != null && (entry.uri == key || entry.audioUrl == key))

    fun upsertFront(list: List<RecentVideo>, entry: RecentVideo): List<RecentVideo> {
        val old = list.firstOrNull { matches(it, entry.videoId, entry.uri) }
        // Non-null fields of the new entry win. Saved positions come from the old entry whenever
        // one exists, so re-adding a video keeps its progress.
        val merged = entry.copy(
            videoId = entry.videoId ?: old?.videoId,
            audioUrl = entry.audioUrl ?: old?.audioUrl,
            enTitle = entry.enTitle ?: old?.enTitle,
            zhTitle = entry.zhTitle ?: old?.zhTitle,
            thumbUrl = entry.thumbUrl ?: old?.thumbUrl,
            level = entry.level ?: old?.level,
            subtitleUri = entry.subtitleUri ?: old?.subtitleUri,
            jsonSubtitleUri = entry.jsonSubtitleUri ?: old?.jsonSubtitleUri,
            zhSubtitleUri = entry.zhSubtitleUri ?: old?.zhSubtitleUri,
            zhJsonSubtitleUri = entry.zhJsonSubtitleUri ?: old?.zhJsonSubtitleUri,
            youtubeUrl = entry.youtubeUrl ?: old?.youtubeUrl,
            playbackPosition = old?.playbackPosition ?: entry.playbackPosition,
            audioPlaybackPosition = old?.audioPlaybackPosition ?: entry.audioPlaybackPosition
        )
        // Every entry matching the merged id or uri is dropped, not just the first. If the list
        // already holds 10 entries, adding a new one pushes out the last.
        return (listOf(merged) + list.filterNot { matches(it, merged.videoId, merged.uri) })
            .take(MAX_RECENT_COUNT)
    }

    fun updateProgress(
        list: List<RecentVideo>,
        videoId: Int?,
        key: String,
        position: Long,
        duration: Long,
        audio: Boolean
    ): List<RecentVideo> {
        if (key.isBlank()) return list
        val index = list.indexOfFirst { matches(it, videoId, key) }
        if (index == -1) return list
        // Near the end counts as finished, so playback restarts from the beginning
        val savedPosition = if (duration <= 0 || position < duration - 5_000) position else 0L
        val target = list[index]
        val updated = if (audio) {
            target.copy(timestamp = System.currentTimeMillis(), audioPlaybackPosition = savedPosition)
        } else {
            target.copy(timestamp = System.currentTimeMillis(), playbackPosition = savedPosition)
        }
        // The timestamp is refreshed, but the entry keeps its index, so list order does not
        // change.
        return list.toMutableList().apply { this[index] = updated }
    }

    fun progress(
        list: List<RecentVideo>,
        videoId: Int?,
        key: String,
        audio: Boolean
    ): Long {
        if (key.isBlank()) return 0L
        // A blank key or no matching entry gives 0, the same value as a fresh start.
        val entry = list.firstOrNull { matches(it, videoId, key) } ?: return 0L
        return if (audio) entry.audioPlaybackPosition else entry.playbackPosition
    }
}
