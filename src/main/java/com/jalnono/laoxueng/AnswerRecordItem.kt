/*
 * Models one answered quiz question as Gson reads it, pairing the picked and correct option with
 * the question text, its four options, and nested segment and video details.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * Only id must be passed when building one in Kotlin; every other property has a default.
 */
data class AnswerRecordItem(
    val id: Int,
    @SerializedName("quiz_question_id") val quizQuestionId: Int? = null,
    @SerializedName("selected_option") val selectedOption: String? = null,
    @SerializedName("correct_option") val correctOption: String? = null,
    @SerializedName("is_correct") val isCorrect: Boolean = false,
    @SerializedName("answered_at") val answeredAt: String? = null,
    val question: String? = null,
    @SerializedName("option_a") val optionA: String? = null,
    @SerializedName("option_b") val optionB: String? = null,
    @SerializedName("option_c") val optionC: String? = null,
    @SerializedName("option_d") val optionD: String? = null,
    val segment: AnswerRecordSegment? = null,
    val video: AnswerRecordVideo? = null
)
