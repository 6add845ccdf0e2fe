/*
 * Quiz question whose options are key/text pairs, with a Chinese translation that can be left out.
 */
package com.jalnono.laoxueng

data class BlindQuizQuestion(
    val id: Int,
    val index: Int,
    val question: String,
    val questionZh: String? = null,
    val options: List<Pair<String, String>>,
    val correctOption: String
)
