/*
 * Holds a context lookup result; every field may be absent.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class ContextLookupResponse(
    val meaning: String?,
    @SerializedName("part_of_speech") val partOfSpeech: String?,
    val usage: String?
)
