/*
 * Immutable values for a level change: direction, both names, optional accuracy.
 */
package com.jalnono.laoxueng

data class LevelChangePrompt(
    val isUp: Boolean,
    val fromName: String,
    val toName: String,
    val accuracyPercent: Int?
)
