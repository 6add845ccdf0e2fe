/*
 * One JSON sentence: start and end as doubles, text, optional word timings.
 */
package com.jalnono.laoxueng.subtitle

data class WhisperSegment(
    val start: Double,
    val end: Double,
    val text: String?,
    val words: List<WhisperWord>? = null
)
