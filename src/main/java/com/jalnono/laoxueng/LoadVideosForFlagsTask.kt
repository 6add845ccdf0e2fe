/*
 * Reloads page 1 of videos filtered by the current level and by both the audio-only and intensive
 * flags. It gives loadVideos the page size and all shared state holders.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 按当前等级、仅音频和精听设置加载第一页视频 */
class LoadVideosForFlagsTask(
    private val selectedLevelId: MutableState<Int?>,
    private val audioOnly: MutableState<Boolean>,
    private val intensiveOnly: MutableState<Boolean>,
    private val perPage: Int,
    private val videoList: MutableState<List<VideoItem>>,
    private val currentPage: MutableIntState,
    private val lastPage: MutableIntState,
    private val hasMoreData: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val isFetchingMore: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // All three filters are snapshots of their states at invoke time. A null selectedLevelId
        // is passed on as null, so it adds no level filter here.
        loadVideos(
            perPage, selectedLevelId, audioOnly, intensiveOnly,
            videoList, currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore,
            1, selectedLevelId.value, audioOnly.value, intensiveOnly.value
        )
    }
}
