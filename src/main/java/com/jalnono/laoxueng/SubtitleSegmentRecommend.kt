/*
 * Describes one recommended subtitle segment as parsed from JSON: its position and timing, text,
 * English level, English and Chinese titles, thumbnail, audio and subtitle URLs, and quiz state.
 * Gson maps the snake_case keys to the camelCase properties through @SerializedName.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default; every other property falls back to zero, false or null. Nothing here
 * ties duration to endTime minus startTime, or question to hasQuiz.
 */
data class SubtitleSegmentRecommend(
    val id: Int,
    val source: String? = null,
    @SerializedName("segment_index")
    val segmentIndex: Int = 0,
    @SerializedName("start_time")
    val startTime: Double = 0.0,
    @SerializedName("end_time")
    val endTime: Double = 0.0,
    val duration: Double = 0.0,
    @SerializedName("sentence_count")
    val sentenceCount: Int = 0,
    val content: String? = null,
    @SerializedName("eng_level_id")
    val engLevelId: Int? = null,
    @SerializedName("level_name")
    val levelName: String? = null,
    @SerializedName("en_title")
    val enTitle: String? = null,
    @SerializedName("zh_title")
    val zhTitle: String? = null,
    @SerializedName("thumb_url")
    val thumbUrl: String? = null,
    @SerializedName("audio_url")
    val audioUrl: String? = null,
    @SerializedName("json_subtitle_url")
    val jsonSubtitleUrl: String? = null,
    @SerializedName("zh_json_subtitle_url")
    val zhJsonSubtitleUrl: String? = null,
    @SerializedName("has_quiz")
    val hasQuiz: Boolean = false,
    @SerializedName("is_answered")
    val isAnswered: Boolean = false,
    @SerializedName("is_correct")
    val isCorrect: Boolean = false,
    val question: SubtitleSegmentQuestion? = null
)
