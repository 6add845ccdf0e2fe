/*
 * Carries a word and the sentence it appears in, for a context lookup.
 */
package com.jalnono.laoxueng

data class ContextLookupRequest(
    val word: String,
    val sentence: String
)
