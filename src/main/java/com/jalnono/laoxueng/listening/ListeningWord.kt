/*
 * A timed word with its text and optional phrase grouping.
 */
package com.jalnono.laoxueng.listening

data class ListeningWord(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val phrase: String? = null,
    val phraseIdx: Int? = null
)
