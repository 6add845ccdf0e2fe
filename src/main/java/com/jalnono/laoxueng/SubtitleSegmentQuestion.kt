/*
 * Holds one multiple-choice question for a subtitle segment, with its four options and correct
 * option.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * Gson fills it, mapping the snake_case keys through SerializedName; only id lacks a default.
 */
data class SubtitleSegmentQuestion(
    val id: Int,
    @SerializedName("question_index") val questionIndex: Int = 0,
    val question: String? = null,
    @SerializedName("option_a") val optionA: String? = null,
    @SerializedName("option_b") val optionB: String? = null,
    @SerializedName("option_c") val optionC: String? = null,
    @SerializedName("option_d") val optionD: String? = null,
    @SerializedName("correct_option") val correctOption: String? = null
)
