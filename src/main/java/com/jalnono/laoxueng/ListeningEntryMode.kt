/*
 * Listening entry modes, each keyed by a string value.
 */
package com.jalnono.laoxueng

enum class ListeningEntryMode(val value: String) {
    EXTENSIVE("extensive"),
    INTENSIVE("intensive");

    companion object {
        fun from(value: String?): ListeningEntryMode {
            // Unknown or null values fall back to EXTENSIVE.
            return entries.firstOrNull { it.value == value } ?: EXTENSIVE
        }
    }
}
