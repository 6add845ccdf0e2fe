/*
 * Fetches one video's details from the dictionary service API by id.
 */
package com.jalnono.laoxueng

internal suspend fun fetchVideoDetail(videoId: Int): VideoItem {
    return DictionaryService.api.getVideoDetail(videoId)
}
