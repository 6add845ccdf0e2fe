/*
 * One timed word in milliseconds, with optional phrase text and index.
 */
package com.jalnono.laoxueng.subtitle

data class SubtitleWord(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val phrase: String? = null,
    val phraseIdx: Int? = null
)
