/*
 * Describes the segment an answered question belongs to, with start and end times, optional
 * duration, text content and level details, mapped from snake_case JSON keys.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class AnswerRecordSegment(
    val id: Int? = null,
    @SerializedName("segment_index") val segmentIndex: Int = 0,
    @SerializedName("start_time") val startTime: Double = 0.0,
    @SerializedName("end_time") val endTime: Double = 0.0,
    val duration: Double? = null,
    val content: String? = null,
    @SerializedName("eng_level_id") val engLevelId: Int? = null,
    @SerializedName("level_name") val levelName: String? = null
)
