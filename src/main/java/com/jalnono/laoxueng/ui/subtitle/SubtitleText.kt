/*
 * Renders subtitle lines as centered bold white text on a translucent black background, in three
 * forms: a plain line, a line split into tappable words, and a timed cue whose current word or
 * phrase is highlighted. Both clickable forms build an AnnotatedString where each tappable span
 * carries a "word" string annotation. Their click handlers look up that annotation at the tapped
 * offset and pass its string to onWordClick. The timed form derives the active word from the
 * playback position and rebuilds its text only when the cue, that word or the font size changes.
 */
package com.jalnono.laoxueng.ui.subtitle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnono.laoxueng.subtitle.SubtitleCue

/**
 * 整行白字，点击单词触发回调
 */
@Composable
fun ClickableSubtitleText(
    text: String,
    fontSize: Float,
    onWordClick: (String) -> Unit
) {
    // 拆分为字母段和非字母段，保留标点
    val regex = Regex("([\\p{L}']+)|([^\\p{L}']+)")
    // The two alternatives cover every character, so joining the matches rebuilds the text; for
    // example "Don't go!" yields "Don't", " ", "go", "!".
    val parts = regex.findAll(text)

    val annotatedText = buildAnnotatedString {
        pushStyle(
            SpanStyle(
                color = Color.White,
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                background = Color.Black.copy(alpha = 0.7f)
            )
        )
        parts.forEach { matchResult ->
            val part = matchResult.value
            // A run of only apostrophes is not clickable. Letters of any script, accented ones
            // included, stay in their word.
            if (part.any { it.isLetter() }) {
                // The annotation spans exactly the appended part, so a tap anywhere inside "Don't"
                // reports "Don't".
                pushStringAnnotation(tag = "word", annotation = part)
                append(part)
                pop()
            } else {
                append(part)
            }
        }
        // Closes the base style pushed before the loop, keeping the builder's push and pop calls
        // balanced.
        pop()
    }

    ClickableText(
        text = annotatedText,
        modifier = Modifier.padding(horizontal = 32.dp),
        style = TextStyle(
            textAlign = TextAlign.Center,
            lineHeight = (fontSize * 1.33f).sp
        ),
        onClick = { offset ->
            // 找到被点击的单词
            annotatedText.getStringAnnotations("word", offset, offset)
                .firstOrNull()?.let { annotation ->
                    onWordClick(annotation.item)
                }
        }
    )
}



@Composable
fun ClickableTimedSubtitleText(
    cue: SubtitleCue,
    currentPosition: Long,
    fontSize: Float,
    onWordClick: (String) -> Unit
) {
    // 1. 找出当前播放位置所在的词
    val activeWordIndex = remember(cue.words, currentPosition) {
        // The end time is exclusive, so when one word ends at 1200 and the next starts at 1200,
        // position 1200 selects the second word. If timings overlap, the later word wins. The
        // result is -1 when no word matches, and then nothing is highlighted.
        cue.words.indexOfLast { word ->
            currentPosition >= word.startMs && currentPosition < word.endMs
        }
    }

    // Keyed on the active index rather than the raw position, so position updates within the same
    // word reuse the built text.
    val annotatedText = remember(cue, activeWordIndex, fontSize) {
        buildAnnotatedString {
            pushStyle(
                SpanStyle(
                    color = Color.White,
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    background = Color.Black.copy(alpha = 0.7f)
                )
            )

            var currentIdx = 0
            while (currentIdx < cue.words.size) {
                val w = cue.words[currentIdx]

                // 拆出单词前导空白
                val leadingWhitespace = w.text.takeWhile { it.isWhitespace() }
                val mainText = w.text.drop(leadingWhitespace.length)

                if (w.phraseIdx == null) {
                    // --- 处理单个单词 ---

                    // 1. 没有前导空白且已有内容时，补一个空格
                    if (leadingWhitespace.isEmpty() && length > 0) {
                        append(" ")
                    } else {
                        append(leadingWhitespace)
                    }

                    // 2. mainText 非空时才添加可点击的单词
                    if (mainText.isNotEmpty()) {
                        pushStringAnnotation("word", mainText)
                        // Only the word whose index equals the active one gets the yellow color.
                        val itemColor = if (currentIdx == activeWordIndex) Color(0xFFFFD54F) else Color.White
                        pushStyle(SpanStyle(color = itemColor))
                        append(mainText)
                        pop() // style
                        pop() // annotation
                    }

                    currentIdx++
                } else {
                    // --- 处理短语 ---
                    val phraseIndices = (currentIdx until cue.words.size).takeWhile { idx ->
                        cue.words[idx].phraseIdx == w.phraseIdx && cue.words[idx].phrase == w.phrase
                    }
                    // The group starts with the current word, which always matches itself, so it
                    // holds at least one word and the loop always advances. It ends at the first
                    // word whose phraseIdx or phrase differs, so a later repeat of the same
                    // phraseIdx starts a new group.
                    val phraseWords = phraseIndices.map { cue.words[it] }
                    // For example, words " pick" and " up" with a null phrase produce the label
                    // "pick up".
                    val phraseMainText = w.phrase?.trim() ?: phraseWords.joinToString(" ") { it.text.trim() }
                    // The whole phrase is highlighted if any of its words is active.
                    val isPhraseActive = activeWordIndex in phraseIndices

                    // 短语前补空格
                    if (length > 0) {
                        // Phrases drop their leading whitespace and get a single space, except at
                        // the very start of the line.
                        append(" ")
                    }

                    // One annotation covers every word of the phrase and the spaces between them,
                    // so tapping any part reports the full phrase.
                    pushStringAnnotation("word", phraseMainText)
                    pushStyle(SpanStyle(textDecoration = TextDecoration.Underline))

                    phraseWords.forEachIndexed { subIndex, sw ->
                        if (subIndex > 0) append(" ")
                        val color = if (isPhraseActive) Color(0xFFFFD54F) else Color.White
                        pushStyle(SpanStyle(color = color))
                        append(sw.text.trim())
                        pop()
                    }

                    pop() // decoration
                    pop() // annotation

                    currentIdx += phraseWords.size
                }
            }
            pop() // 退出全局 Style
        }
    }

    ClickableText(
        text = annotatedText,
        modifier = Modifier.padding(horizontal = 32.dp),
        style = TextStyle(
            textAlign = TextAlign.Center,
            lineHeight = (fontSize * 1.33f).sp
        ),
        onClick = { offset ->
            annotatedText.getStringAnnotations("word", offset, offset)
                .firstOrNull()?.let { onWordClick(it.item) }
        }
    )
}

/**
 * 白字字幕
 */
@Composable
fun SubtitleText(text: String, fontSize: Float) {
    // Padding comes before background, so the black box covers only the text area and not the 32
    // dp side margins.
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = 32.dp)
            .background(
                color = Color.Black.copy(alpha = 0.7f)
            ),
        color = Color.White,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        textAlign = TextAlign.Center,
        lineHeight = (fontSize * 1.33f).sp   // 👈 行距和字号等比例
    )
}
