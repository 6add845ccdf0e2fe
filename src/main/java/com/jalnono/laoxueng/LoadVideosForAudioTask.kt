/*
 * Reloads page 1 of videos filtered by the currently selected level and the audio-only flag. It
 * passes loadVideos the page size and the shared Compose state holders.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 按当前等级和仅音频设置加载第一页视频 */
class LoadVideosForAudioTask(
    private val selectedLevelId: MutableState<Int?>,
    private val audioOnly: MutableState<Boolean>,
    private val perPage: Int,
    private val intensiveOnly: MutableState<Boolean>,
    private val videoList: MutableState<List<VideoItem>>,
    private val currentPage: MutableIntState,
    private val lastPage: MutableIntState,
    private val hasMoreData: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val isFetchingMore: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The level and audio flag are read from their states when invoke runs, not when the task
        // is built. For example, if audioOnly turns true after construction, true is sent. The
        // intensive argument is omitted.
        loadVideos(
            perPage, selectedLevelId, audioOnly, intensiveOnly,
            videoList, currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore,
            1, selectedLevelId.value, audioOnly.value
        )
    }
}
