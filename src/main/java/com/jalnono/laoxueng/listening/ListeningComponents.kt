/*
 * Jetpack Compose pieces for a listening-practice screen: action and navigation buttons, a thin
 * divider, a one-line context row, a sentence view that highlights the word at the playback
 * position, and a modal word-lookup card. HighlightedListeningSentence turns a ListeningSentence
 * and the current playback time into an annotated string whose "word" annotations hold the lookup
 * text, and passes the tapped annotation's text to onWordClick. IntensiveWordLookupDialog fetches
 * nothing itself: it renders the WordResponse, ContextLookupResponse and loading flags it is
 * given, and reports dismiss, pronounce and context-lookup requests through callbacks.
 * cleanLookupToken normalises raw tokens for the sentence view's untimed fallback, and all pieces
 * share the Intensive* colours.
 */
package com.jalnono.laoxueng.listening

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnono.laoxueng.ContextLookupResponse
import com.jalnono.laoxueng.WordResponse
import com.jalnono.laoxueng.lookup.WordLookupBody
import com.jalnono.laoxueng.lookup.WordLookupHeader
import com.jalnono.laoxueng.lookup.WordLookupPalette

/**
 * Fixed 52dp-tall button that stacks an icon and label row above a small monospace detail line,
 * with colours chosen by the caller.
 */
@Composable
internal fun ListeningActionButton(
    label: String,
    detail: String,
    icon: @Composable () -> Unit,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The content padding is cut to 4dp from the Button default so the stacked label row and
    // detail line get more of the fixed height.
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        contentPadding = PaddingValues(4.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                icon()
                Text(text = label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            // The detail line reuses contentColor at 70% alpha so it reads as secondary to the
            // label on any container colour.
            Text(
                text = detail,
                color = contentColor.copy(alpha = 0.70f),
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
internal fun HighlightedListeningSentence(
    sentence: ListeningSentence,
    currentPosition: Long,
    fontSize: Float,
    onWordClick: (String) -> Unit
) {
    // 1. 只有当 currentPosition 或 words 变化时才重算高亮索引
    val activeWordIndex = remember(sentence.words, currentPosition) {
        // indexOfLast picks the last word whose half-open [startMs, endMs) range contains the
        // position, so overlapping timings go to the later word. For example, with words at 0–500
        // and 400–900, position 450 gives index 1. A position outside every word gives -1, and
        // nothing is highlighted.
        sentence.words.indexOfLast { currentPosition >= it.startMs && currentPosition < it.endMs }
    }

    // 2. 预构建 AnnotatedString，只有当原子数据变化时才重构
    val annotatedString = remember(sentence, activeWordIndex, fontSize) {
        buildAnnotatedString {
            if (sentence.words.isNotEmpty()) {
                var i = 0
                while (i < sentence.words.size) {
                    val word = sentence.words[i]
                    // A word's text may carry its own leading whitespace: " hello" splits into
                    // prefix " " and suffix "hello". The plain-word branch keeps that whitespace
                    // unchanged.
                    val prefix = word.text.takeWhile { it.isWhitespace() }
                    val suffix = word.text.drop(prefix.length)

                    // Consecutive words that share phraseIdx and phrase become one underlined,
                    // tappable unit instead of separate words.
                    if (word.phraseIdx != null) {
                        val phraseWords = mutableListOf<ListeningWord>()
                        val startIdx = i
                        // The loop groups consecutive words whose phrase index and phrase equal
                        // this word's. The current word always matches itself, so i advances at
                        // least once.
                        while (i < sentence.words.size && sentence.words[i].phraseIdx == word.phraseIdx && sentence.words[i].phrase == word.phrase) {
                            phraseWords.add(sentence.words[i])
                            i++
                        }
                        
                        // The lookup text is the trimmed phrase when one is set. Otherwise it is
                        // the trimmed word texts joined by single spaces.
                        val phraseText = word.phrase?.trim() ?: phraseWords.joinToString(" ") { it.text.trim() }
                        // The whole phrase lights up when the active index falls in
                        // startIdx..startIdx+size-1. For example, startIdx 3 with two words is
                        // highlighted for active index 3 or 4.
                        val isActivePhrase = phraseWords.indices.any { startIdx + it == activeWordIndex }
                        
                        // A phrase is always set off from earlier text by exactly one space, and
                        // its words are joined by single spaces, so any whitespace in the original
                        // word texts is not kept here.
                        if (length > 0) append(" ")
                        // One annotation covers every word of the phrase, so tapping any of them
                        // sends the same phraseText.
                        pushStringAnnotation("word", phraseText)
                        withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                            phraseWords.forEachIndexed { index, pw ->
                                if (index > 0) append(" ")
                                withStyle(SpanStyle(
                                    color = if (isActivePhrase) IntensiveInk else IntensivePaper,
                                    fontWeight = FontWeight.SemiBold,
                                    background = if (isActivePhrase) IntensiveGold else Color.Transparent
                                )) { append(pw.text.trim()) }
                            }
                        }
                        pop()
                    } else {
                        // A word without leading whitespace gets one separating space, except at
                        // the very start. A word with leading whitespace keeps it as-is, even when
                        // it is the first word.
                        if (prefix.isEmpty() && length > 0) append(" ") else append(prefix)
                        // A whitespace-only word adds no annotation and no styled text, but it
                        // still advances i below.
                        if (suffix.isNotEmpty()) {
                            pushStringAnnotation("word", suffix)
                            val isCurrentWord = i == activeWordIndex
                            withStyle(SpanStyle(
                                color = if (isCurrentWord) IntensiveInk else IntensivePaper,
                                fontWeight = FontWeight.SemiBold,
                                background = if (isCurrentWord) IntensiveGold else Color.Transparent
                            )) { append(suffix) }
                            pop()
                        }
                        // Only the plain-word branch advances i here; the phrase branch has
                        // already moved i past the whole group.
                        i++
                    }
                }
            } else {
                // Used when there are no timed words. The runs alternate between letters of any
                // script/apostrophes and everything else, so appending them all rebuilds
                // sentence.text exactly. Example: "It's 5pm." gives "It's", " 5", "pm", ".".
                Regex("([\\p{L}']+)|([^\\p{L}']+)").findAll(sentence.text).forEach { match ->
                    val part = match.value
                    // Only letter runs are tappable. A run made only of apostrophes has no letter
                    // and is appended as plain text.
                    if (part.any { it.isLetter() }) {
                        // The visible text keeps the raw run, while the annotation holds the
                        // cleaned token. For example, "It's" stays "It's" in both.
                        val cleaned = cleanLookupToken(part)
                        // Push and pop depend on the same check, so annotations stay balanced when
                        // cleaning leaves nothing.
                        if (cleaned.isNotEmpty()) pushStringAnnotation("word", cleaned)
                        append(part)
                        if (cleaned.isNotEmpty()) pop()
                    } else append(part)
                }
            }
        }
    }

    // 3. 使用 ClickableText 渲染整句，按注解分发单词点击
    ClickableText(
        text = annotatedString,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(
            color = IntensivePaper,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            lineHeight = (fontSize * 1.45f).sp
        ),
        onClick = { offset ->
            annotatedString.getStringAnnotations("word", offset, offset)
                .firstOrNull()?.let { onWordClick(it.item) }
        }
    )
}

/**
 * Full-screen dimmed scrim that calls onDismiss when tapped, with a card of at most 420dp centred
 * on it. The card's empty clickable takes taps so they do not reach the scrim, and both clickables
 * set indication to null so no ripple shows. The header and body share one palette, so colour
 * changes belong in that palette.
 */
@Composable
internal fun IntensiveWordLookupDialog(
    wordInfo: WordResponse?,
    contextInfo: ContextLookupResponse?,
    isLoadingWord: Boolean,
    isLoadingContext: Boolean,
    onDismiss: () -> Unit,
    onPronounce: (String) -> Unit,
    onLookupContext: () -> Unit
) {
    // 使用 Box 作为全屏背景，点击关闭
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.Center
    ) {
        // 纵向卡片容器
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(IntensivePanel)
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.08f),
                    shape = RoundedCornerShape(16.dp)
                )
                // 拦截点击事件，防止传递到背景
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { }
                .padding(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // loading reuses IntensiveGold and closeTint reuses IntensiveSlate.
            val palette = WordLookupPalette(
                primaryText = IntensivePaper,
                secondaryText = IntensiveSlate,
                accent = IntensiveGold,
                loading = IntensiveGold,
                closeTint = IntensiveSlate,
            )

            // The header also receives onDismiss, so the dialog can be closed from the card as
            // well as from the scrim.
            WordLookupHeader(
                wordInfo = wordInfo,
                palette = palette,
                onDismiss = onDismiss,
                onPronounce = onPronounce,
                titleFontSize = 26.sp,
                pronounceIconSize = 24.dp,
                closeIconSize = 18.dp,
                closeButtonBackground = Color.White.copy(alpha = 0.06f)
            )

            // Equal 14dp gaps above and below the 1dp rule keep it centred between the header and
            // the body.
            Spacer(modifier = Modifier.height(14.dp))

            // 分隔线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color.White.copy(alpha = 0.08f))
            )

            Spacer(modifier = Modifier.height(14.dp))

            // 内容区
            WordLookupBody(
                wordInfo = wordInfo,
                contextInfo = contextInfo,
                isLoadingWord = isLoadingWord,
                isLoadingContext = isLoadingContext,
                palette = palette,
                onLookupContext = onLookupContext,
                phoneticFont = FontFamily.Monospace,
                phoneticSize = 16.sp,
                meaningSize = 18.sp,
                meaningLineHeight = 28.sp,
                aiButtonText = "AI 语境释义",
                aiButtonSize = 16.sp,
                aiButtonModifier = Modifier,
                contextLabel = "场景释义",
                contextTextSize = 14.sp
            )
        }
    }
}



/**
 * Row-based button instead of a Material Button. When disabled, clicks are turned off, the border
 * dims from 12% to 5% white and the text turns to slate at 45%. The icon is drawn as given, so any
 * disabled tint must come from the caller.
 */
@Composable
internal fun ListeningNavigationButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Color.White.copy(alpha = if (enabled) 0.12f else 0.05f), RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(contentAlignment = Alignment.Center) { icon() }
        Text(
            text = text,
            color = if (enabled) IntensivePaper else IntensiveSlate.copy(alpha = 0.45f),
            fontSize = 13.sp
        )
    }
}

/**
 * Emits three siblings (3dp gap, 1dp line, 3dp gap), 7dp in total. They stack vertically only
 * inside a Column-like parent.
 */
@Composable
internal fun ListeningPanelDivider() {
    Spacer(Modifier.height(3.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.White.copy(alpha = 0.08f))
    )
    Spacer(Modifier.height(3.dp))
}

/**
 * One 20dp-tall row with a small monospace label followed by a single line of text. Null or blank
 * text shows the placeholder at lower alpha. With trimStart, words are dropped from the front
 * instead of ellipsising the end.
 */
@Composable
internal fun ListeningContextLine(
    label: String,
    text: String?,
    placeholder: String,
    trimStart: Boolean = false
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            label,
            color = IntensiveTeal.copy(alpha = 0.75f),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 12.sp
        )
        Spacer(Modifier.width(6.dp))
        // Blank text is treated like null, so whitespace-only input also falls back to the
        // placeholder.
        val lineText = text?.takeIf { it.isNotBlank() }
        
        if (lineText != null && trimStart) {
            // 动态头部裁剪：只有在真的发生溢出时才移动
            var displayText by remember(lineText) { mutableStateOf(lineText) }
            
            // Each layout that overflows removes the "… " marker and the first word, then adds the
            // marker back. The state change causes another layout, so this repeats until the line
            // fits. For example, an overflowing "a b c d" becomes "… b c d", then "… c d".
            Text(
                text = displayText,
                modifier = Modifier.weight(1f),
                color = IntensiveSlate.copy(alpha = 0.75f),
                fontSize = 13.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
                onTextLayout = { result ->
                    if (result.hasVisualOverflow) {
                        // 发现溢出，删掉第一个词
                        val newText = displayText.removePrefix("… ").substringAfter(' ', "")
                        // When no space is left, substringAfter returns "", so the text stays as
                        // it is and the remaining single word is clipped by TextOverflow.Clip.
                        if (newText.isNotEmpty()) {
                            displayText = "… $newText"
                        }
                    }
                }
            )
        } else {
            // Without trimStart, overflow is ellipsised at the end. The placeholder uses 45% alpha
            // and real text uses 75%.
            Text(
                text = lineText ?: placeholder,
                modifier = Modifier.weight(1f),
                color = IntensiveSlate.copy(alpha = if (lineText == null) 0.45f else 0.75f),
                fontSize = 13.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Trims whitespace, strips leading and trailing characters other than letters, apostrophes and
 * hyphens, removes such characters from the middle too, then trims edge hyphens and apostrophes.
 * Examples: "(well-known)," gives "well-known", "a1b" gives "ab", "5pm" gives "pm", and "'--'"
 * gives "", which callers treat as not tappable.
 */
internal fun cleanLookupToken(raw: String): String =
    raw
        .trim()
        .trim { !(it.isLetter() || it == '\'' || it == '-') }
        .filter { it.isLetter() || it == '\'' || it == '-' }
        .trim('-', '\'')
