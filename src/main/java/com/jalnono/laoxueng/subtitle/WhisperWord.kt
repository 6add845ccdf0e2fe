/*
 * One JSON word: double start and end, optional probability and phrase fields; Gson maps
 * "phrase_idx" onto phraseIdx.
 */
package com.jalnono.laoxueng.subtitle

import com.google.gson.annotations.SerializedName

data class WhisperWord(
    val start: Double,
    val end: Double,
    val word: String?,
    val probability: Double? = null,
    val phrase: String? = null,
    @SerializedName("phrase_idx") val phraseIdx: Int? = null
)
