/*
 * Holds the seek position and stop position, in milliseconds, for playing one sentence.
 */
package com.jalnono.laoxueng.listening

data class ListeningPlaybackWindow(
    val seekStartMs: Long,
    val stopAtMs: Long
)
