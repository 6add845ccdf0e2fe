/*
 * Wraps a single word string so it can be serialized as a request body.
 */
package com.jalnono.laoxueng

data class WordRequest(val word: String)
