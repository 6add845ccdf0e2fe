/*
 * Keeps a list of recently watched videos as one Gson JSON array under a single key in private
 * SharedPreferences. Each writer reads the whole list through getRecentVideos, changes it in
 * memory, and writes the whole array back, so the stored JSON is the only shared state and nothing
 * is cached between calls. saveVideo merges new details into a stored entry, the progress methods
 * hand lookup to RecentListEditor, and the update methods change one field of the first matching
 * entry.
 */
package com.jalnono.laoxueng

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RecentVideosManager {
    /**
     * Both names must stay the same, or lists saved earlier are no longer found.
     */
    private const val PREF_NAME = "recent_videos_prefs"
    private const val KEY_RECENT_VIDEOS = "recent_videos_list"
    private val gson = Gson()

    /**
     * Records a video without losing what is already stored: each nullable argument left null
     * falls back to the value in the entry picked by RecentListEditor.matches, so a later call
     * with fewer details keeps titles, subtitles and URLs, while uri and name always come from the
     * arguments.
     */
    fun saveVideo(
        context: Context,
        uri: String,
        name: String,
        youtubeUrl: String? = null,
        zhSubtitleUri: String? = null,
        zhJsonSubtitleUri: String? = null,
        jsonSubtitleUri: String? = null,
        enTitle: String? = null,
        zhTitle: String? = null,
        thumbUrl: String? = null,
        level: String? = null,
        videoId: Int? = null,
        listeningMode: ListeningEntryMode? = null,
        subtitleUri: String? = null,
        audioUrl: String? = null
    ) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val currentList = getRecentVideos(context)

        val existing = currentList.firstOrNull { RecentListEditor.matches(it, videoId, uri) }

        val finalVideoId = videoId ?: existing?.videoId
        val finalAudioUrl = audioUrl ?: existing?.audioUrl

        // 保留已有信息，除非新传入的信息不为空
        val finalEnTitle = enTitle ?: existing?.enTitle
        val finalZhTitle = zhTitle ?: existing?.zhTitle
        val finalThumbUrl = thumbUrl ?: existing?.thumbUrl
        val finalLevel = level ?: existing?.level
        val finalSubtitleUri = subtitleUri ?: existing?.subtitleUri
        val finalJsonSubtitleUri = jsonSubtitleUri ?: existing?.jsonSubtitleUri
        val finalZhSubtitleUri = zhSubtitleUri ?: existing?.zhSubtitleUri
        val finalZhJsonSubtitleUri = zhJsonSubtitleUri ?: existing?.zhJsonSubtitleUri
        val finalYoutubeUrl = youtubeUrl ?: existing?.youtubeUrl
        
        // 保留已有记录的播放进度
        val videoPos = existing?.playbackPosition ?: 0L
        
        val audioPos = existing?.audioPlaybackPosition ?: 0L
        
        // The passed mode wins, then the stored string, then EXTENSIVE; e.g. a first save with no
        // mode stores EXTENSIVE.value.
        val finalListeningMode = listeningMode?.value ?: existing?.listeningMode ?: ListeningEntryMode.EXTENSIVE.value

        val newList = RecentListEditor.upsertFront(
            currentList,
            RecentVideo(
                videoId = finalVideoId,
                uri = uri,
                audioUrl = finalAudioUrl,
                name = name,
                enTitle = finalEnTitle,
                zhTitle = finalZhTitle,
                thumbUrl = finalThumbUrl,
                level = finalLevel,
                subtitleUri = finalSubtitleUri,
                jsonSubtitleUri = finalJsonSubtitleUri,
                zhSubtitleUri = finalZhSubtitleUri,
                zhJsonSubtitleUri = finalZhJsonSubtitleUri,
                youtubeUrl = finalYoutubeUrl,
                playbackPosition = videoPos,
                audioPlaybackPosition = audioPos,
                listeningMode = finalListeningMode
            )
        )

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getRecentVideos call right after already sees the new list.
        prefs.edit().putString(KEY_RECENT_VIDEOS, gson.toJson(newList)).apply()
    }

    /**
     * RecentListEditor.updateProgress receives the current list with videoId, key, position,
     * duration and the audio flag, and the list it returns is stored whole.
     */
    fun saveProgress(context: Context, videoId: Int?, key: String, position: Long, duration: Long, audio: Boolean) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val updatedList = RecentListEditor.updateProgress(getRecentVideos(context), videoId, key, position, duration, audio)

        prefs.edit().putString(KEY_RECENT_VIDEOS, gson.toJson(updatedList)).apply()
    }

    fun getProgress(context: Context, videoId: Int?, key: String, audio: Boolean): Long {
        return RecentListEditor.progress(getRecentVideos(context), videoId, key, audio)
    }
    
    /**
     * These four wrappers pass a null videoId with the video uri or audio URL as key, and audio
     * false for video, true for audio.
     */
    fun savePlaybackPosition(context: Context, uri: String, position: Long, duration: Long) {
        saveProgress(context, null, uri, position, duration, false)
    }

    fun getPlaybackPosition(context: Context, uri: String): Long {
        return getProgress(context, null, uri, false)
    }

    fun saveAudioPlaybackPosition(context: Context, audioUrl: String, position: Long, duration: Long) {
        saveProgress(context, null, audioUrl, position, duration, true)
    }

    fun getAudioPlaybackPosition(context: Context, audioUrl: String): Long {
        return getProgress(context, null, audioUrl, true)
    }

    /**
     * Unlike saveVideo, a null subtitleUri clears the chosen field, and nothing is written if no
     * entry has this uri.
     */
    fun updateSubtitle(context: Context, videoUri: String, subtitleUri: String?, isChinese: Boolean = false, isJson: Boolean = false, isZhJson: Boolean = false) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val currentList = getRecentVideos(context).toMutableList()
        val index = currentList.indexOfFirst { it.uri == videoUri }
        if (index != -1) {
            // Flags are checked in the order isZhJson, isChinese, isJson; e.g. isChinese and
            // isJson both true set only zhSubtitleUri, and all false set subtitleUri.
            val updated = if (isZhJson) {
                currentList[index].copy(zhJsonSubtitleUri = subtitleUri)
            } else if (isChinese) {
                currentList[index].copy(zhSubtitleUri = subtitleUri)
            } else if (isJson) {
                currentList[index].copy(jsonSubtitleUri = subtitleUri)
            } else {
                currentList[index].copy(subtitleUri = subtitleUri)
            }
            currentList[index] = updated
            prefs.edit().putString(KEY_RECENT_VIDEOS, gson.toJson(currentList)).apply()
        }
    }

    fun updateListeningMode(context: Context, videoUri: String, mode: ListeningEntryMode) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val currentList = getRecentVideos(context).toMutableList()
        val index = currentList.indexOfFirst { it.uri == videoUri }
        if (index != -1) {
            // The timestamp is refreshed here, while updateSubtitle and updateAudioUrl keep the
            // stored one.
            val updated = currentList[index].copy(
                listeningMode = mode.value,
                timestamp = System.currentTimeMillis()
            )
            currentList[index] = updated
            prefs.edit().putString(KEY_RECENT_VIDEOS, gson.toJson(currentList)).apply()
        }
    }

    /**
     * Matches by videoId rather than uri, so an entry saved with a null videoId is never found; a
     * null audioUrl clears the stored one.
     */
    fun updateAudioUrl(context: Context, videoId: Int, audioUrl: String?) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val currentList = getRecentVideos(context).toMutableList()
        val index = currentList.indexOfFirst { it.videoId == videoId }
        if (index != -1) {
            val updated = currentList[index].copy(audioUrl = audioUrl)
            currentList[index] = updated
            prefs.edit().putString(KEY_RECENT_VIDEOS, gson.toJson(currentList)).apply()
        }
    }

    fun getRecentVideos(context: Context): List<RecentVideo> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key gives an empty list, so a first run and a cleared history read the same.
        val json = prefs.getString(KEY_RECENT_VIDEOS, null) ?: return emptyList()
        val type = object : TypeToken<List<RecentVideo>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Removes every key in this preferences file, stored positions included.
     */
    fun clearHistory(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
    }
}
