/*
 * Holds a word's id, text and optional phonetic and meaning, with the JSON key word_id mapped to
 * wordId.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class WordResponse(
    @SerializedName("word_id")
    val wordId: Int,
    val word: String,
    val phonetic: String?,
    val meaning: String?
)
