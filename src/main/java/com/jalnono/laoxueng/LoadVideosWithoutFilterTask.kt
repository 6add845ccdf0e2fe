/*
 * Loads page 1 with every filter cleared: no level, and both the audio-only and intensive flags
 * false. It shares the page size and state holders with loadVideos.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 无筛选加载第一页视频：不限等级，仅音频和精听均为 false */
class LoadVideosWithoutFilterTask(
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
        // LoadAllVideosTask omits the flags, but here both are passed explicitly as false, so the
        // result does not depend on loadVideos' defaults.
        loadVideos(
            perPage, selectedLevelId, audioOnly, intensiveOnly,
            videoList, currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore,
            1, null, false, false
        )
    }
}
