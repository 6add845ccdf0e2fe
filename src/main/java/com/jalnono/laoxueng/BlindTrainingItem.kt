/*
 * Holds one blind-training entry: its titles, level labels, media and subtitle sources, timing in
 * milliseconds, and quiz data.
 */
package com.jalnono.laoxueng

/**
 * BlindPlayerListener reads completed to decide whether the finished dialog opens when playback
 * ends.
 */
data class BlindTrainingItem(
    val id: String,
    val enTitle: String,
    val enSubtitle: String,
    val zhTitle: String,
    val level: String,
    val userLevelLabel: String,
    val thumbUrl: String?,
    val audioUrl: String?,
    val durationMs: Long,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val subtitleText: String,
    val jsonSubtitleUrl: String? = null,
    val zhJsonSubtitleUrl: String? = null,
    val completed: Boolean = false,
    val hasQuiz: Boolean = false,
    val question: BlindQuizQuestion? = null,
)
