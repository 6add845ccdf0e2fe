package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * Serialized as {"quiz_question_id": id, "selected_option": "A"}, the keys an answer record carries.
 */
data class QuizAnswerRequest(
    @SerializedName("quiz_question_id") val quizQuestionId: Int,
    @SerializedName("selected_option") val selectedOption: String
)
