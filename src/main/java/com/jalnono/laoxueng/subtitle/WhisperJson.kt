/*
 * Gson root object whose JSON "sentences" array fills segments.
 */
package com.jalnono.laoxueng.subtitle

import com.google.gson.annotations.SerializedName

data class WhisperJson(
    @SerializedName("sentences") val segments: List<WhisperSegment>? = null
)
