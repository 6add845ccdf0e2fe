/*
 * Loads page 1 for one EngLevel that is fixed when the task is constructed. loadVideos gets the
 * page size and the shared state holders along with that level.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 等级视频加载：按给定等级加载第一页视频 */
class LoadVideosForLevelTask(
    private val level: EngLevel,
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
        // The level comes from level.id, not selectedLevelId.value, so it can differ from the
        // level currently selected. The flags are left to loadVideos' defaults.
        loadVideos(
            perPage, selectedLevelId, audioOnly, intensiveOnly,
            videoList, currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore,
            1, level.id
        )
    }
}
