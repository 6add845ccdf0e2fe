/*
 * Holds one subtitle cue: its start time, end time and text, visible only within this file.
 */
package com.jalnono.laoxueng

private data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
