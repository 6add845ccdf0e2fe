package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable: the caller falls back to a local check when is_correct or
 * correct_option is absent, and level_evaluation is only read when present.
 */
data class QuizAnswerResponse(
    @SerializedName("is_correct") val isCorrect: Boolean? = null,
    @SerializedName("correct_option") val correctOption: String? = null,
    @SerializedName("level_evaluation") val levelEvaluation: LevelEvaluation? = null
)
