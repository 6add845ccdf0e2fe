/*
 * A timed sentence of transcript text, with optional word-level timings.
 */
package com.jalnono.laoxueng.listening

data class ListeningSentence(
    val id: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val words: List<ListeningWord> = emptyList()
)
