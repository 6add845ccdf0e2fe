/*
 * Fetches one page of videos through DictionaryService.api and publishes the reply, the paging
 * counters and any error into the caller's Compose state holders, which the list page reads. One
 * of the two spinner flags stays on for the whole call, so the page can tell that a load is
 * running.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * 加载一页视频。第 1 页替换列表（isLoading），之后的页追加（isFetchingMore）。
 * The two flags default to the audioOnly / intensiveOnly states' current values, so callers that
 * omit them follow the switches; a flag that is on sends 1, an off flag is left out of the request.
 */
suspend fun loadVideos(
    perPage: Int,
    selectedLevelId: MutableState<Int?>,
    audioOnly: MutableState<Boolean>,
    intensiveOnly: MutableState<Boolean>,
    videoList: MutableState<List<VideoItem>>,
    currentPage: MutableIntState,
    lastPage: MutableIntState,
    hasMoreData: MutableState<Boolean>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    isFetchingMore: MutableState<Boolean>,
    page: Int,
    levelId: Int?,
    onlyAudio: Boolean = audioOnly.value,
    onlyJsonSubtitle: Boolean = intensiveOnly.value
) {
    val loading = if (page == 1) isLoading else isFetchingMore
    loading.value = true
    // Cleared first, so a stale failure message disappears while the new page loads.
    error.value = null
    try {
        val response = DictionaryService.api.getVideoList(
            page = page,
            perPage = perPage,
            engLevelId = levelId,
            hasAudio = if (onlyAudio) 1 else null,
            hasJsonSubtitle = if (onlyJsonSubtitle) 1 else null
        )
        videoList.value = if (page == 1) response.data else videoList.value + response.data
        currentPage.intValue = response.page
        lastPage.intValue = response.lastPage
        // Example: page 3 with lastPage 3 gives false, which stops further load-more requests.
        hasMoreData.value = response.page < response.lastPage
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled request ends quietly instead of showing an error.
        throw e
    } catch (e: Exception) {
        error.value = "加载失败: ${e.message}"
    } finally {
        // Runs on success, failure and cancellation alike.
        loading.value = false
    }
}
