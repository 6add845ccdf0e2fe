/*
 * Wraps a list of recent answer records with counts of answered and correct questions and an
 * accuracy rate.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class AnswerRecordsRecentResponse(
    val data: List<AnswerRecordItem>? = null,
    @SerializedName("total_answered") val totalAnswered: Int = 0,
    @SerializedName("correct_count") val correctCount: Int = 0,
    @SerializedName("accuracy_rate") val accuracyRate: Double = 0.0
)
