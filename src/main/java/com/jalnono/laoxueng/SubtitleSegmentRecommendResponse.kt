/*
 * Wraps a single SubtitleSegmentRecommend under the response's "data" key.
 */
package com.jalnono.laoxueng

data class SubtitleSegmentRecommendResponse(
    val data: SubtitleSegmentRecommend
)
