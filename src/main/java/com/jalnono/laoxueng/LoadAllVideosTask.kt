/*
 * Starts a video load at page 1 with no level filter. It hands loadVideos the page size and the
 * shared Compose state holders, the same set every load task in this package receives.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 不限等级加载第一页视频，仅音频和精听取默认值 */
class LoadAllVideosTask(
    private val perPage: Int,
    private val selectedLevelId: MutableState<Int?>,
    private val audioOnly: MutableState<Boolean>,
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
        // Only the page and level are given. The audio and intensive arguments are left to
        // whatever loadVideos uses when they are omitted.
        loadVideos(
            perPage, selectedLevelId, audioOnly, intensiveOnly,
            videoList, currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore,
            1, null
        )
    }
}
