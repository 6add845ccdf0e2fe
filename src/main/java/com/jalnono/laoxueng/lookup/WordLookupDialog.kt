/*
 * Draws the two halves of a word-lookup dialog in Compose: a header row with the word, a pronounce
 * button and a close button, and a body with the phonetic, the meaning and an optional AI context
 * section. Neither function keeps state. The caller owns the WordResponse, the
 * ContextLookupResponse and both loading flags, and recomposes with new values. The body requests
 * context only through onLookupContext. The AI button shows only while contextInfo is null and
 * isLoadingContext is false, so setting either flag or response hides it. All colors come from
 * WordLookupPalette.
 */
package com.jalnono.laoxueng.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnono.laoxueng.ContextLookupResponse
import com.jalnono.laoxueng.WordResponse

/**
 * Shared dictionary surface pieces for the lookup dialog.
 *
 * Colors, the pronunciation action and close behavior stay with the caller
 * through palette/lambdas. The dictionary facts (word, pronunciation text,
 * meaning, loading states, AI gate and contextualized rendering) live here.
 */
@Composable
fun WordLookupHeader(
    wordInfo: WordResponse?,
    palette: WordLookupPalette,
    onDismiss: () -> Unit,
    onPronounce: (String) -> Unit,
    titleFontSize: TextUnit = 28.sp,
    pronounceIconSize: Dp = 36.dp,
    closeIconSize: Dp = 18.dp,
    closeButtonBackground: Color? = null
) {
    // SpaceBetween pushes the close button to the far right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the word-and-speaker group all width left over after the fixed 32dp
        // close button.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With fill = false, a short word keeps its natural width while a long one is capped
            // at the remaining space, so the speaker icon stays visible. While wordInfo is null,
            // placeholder text is shown instead.
            Text(
                text = wordInfo?.word ?: "正在查询...",
                color = palette.primaryText,
                fontSize = titleFontSize,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f, fill = false)
            )
            // Pronunciation needs wordInfo.word, so the button appears only once a response
            // exists.
            if (wordInfo != null) {
                // The touch target stays 36dp; pronounceIconSize only sizes the icon inside it,
                // and the two defaults match.
                IconButton(
                    onClick = { onPronounce(wordInfo.word) },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.VolumeUp,
                        contentDescription = "发音",
                        tint = palette.accent,
                        modifier = Modifier.size(pronounceIconSize)
                    )
                }
            }
        }
        // Size comes before background, so a non-null color fills a 32dp circle behind the icon;
        // with null the button has no backdrop.
        val closeButtonModifier = if (closeButtonBackground != null) {
            Modifier
                .size(32.dp)
                .background(closeButtonBackground, CircleShape)
        } else {
            Modifier.size(32.dp)
        }
        IconButton(
            onClick = onDismiss,
            modifier = closeButtonModifier
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "关闭",
                tint = palette.closeTint,
                modifier = Modifier.size(closeIconSize)
            )
        }
    }
}

/**
 * Draws the body top to bottom: word spinner, or phonetic and meaning, then the AI button, the
 * context spinner and the context fields.
 */
@Composable
fun WordLookupBody(
    wordInfo: WordResponse?,
    contextInfo: ContextLookupResponse?,
    isLoadingWord: Boolean,
    isLoadingContext: Boolean,
    palette: WordLookupPalette,
    onLookupContext: () -> Unit,
    phoneticFont: FontFamily? = null,
    phoneticSize: TextUnit = 20.sp,
    meaningSize: TextUnit = 22.sp,
    meaningLineHeight: TextUnit = 32.sp,
    aiButtonText: String = "🔍 AI 语境释义",
    aiButtonSize: TextUnit = 18.sp,
    aiButtonModifier: Modifier = Modifier,
    contextLabel: String? = null,
    contextMeaningPrefix: String = "",
    contextTextSize: TextUnit = 16.sp
) {
    // Returning early hides everything below while the word loads, even if isLoadingContext is
    // true or contextInfo is already set.
    if (isLoadingWord) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = palette.loading)
        }
        return
    }

    // A null or blank phonetic skips both the text and its 10dp spacer, so no empty gap is left.
    wordInfo?.phonetic?.takeIf { it.isNotBlank() }?.let { phonetic ->
        Text(
            text = phonetic,
            color = palette.secondaryText,
            fontSize = phoneticSize,
            fontFamily = phoneticFont
        )
        Spacer(Modifier.height(10.dp))
    }

    // Falls back to the not-found text when wordInfo is null or its meaning is null or blank; for
    // example, a meaning of "  " shows the fallback.
    Text(
        text = wordInfo?.meaning?.takeIf { it.isNotBlank() } ?: "未找到释义",
        color = palette.primaryText,
        fontSize = meaningSize,
        lineHeight = meaningLineHeight,
        modifier = Modifier.padding(top = 4.dp)
    )

    // A failed lookup (wordInfo null) gets no AI button. Once the caller sets isLoadingContext,
    // the button gives way to the spinner, and it stays hidden after contextInfo arrives.
    if (contextInfo == null && !isLoadingContext && wordInfo != null) {
        // The top padding comes before clip and clickable, so the 16dp gap stays outside the
        // tappable area. The later padding sits inside it and enlarges the ripple around the text.
        Box(
            modifier = aiButtonModifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onLookupContext)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = aiButtonText,
                color = palette.accent,
                fontSize = aiButtonSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }

    // This check is independent of contextInfo, so if both are set the spinner and the context
    // results render together.
    if (isLoadingContext) {
        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = palette.loading,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "AI 正在分析语境...",
                color = palette.secondaryText,
                fontSize = 16.sp
            )
        }
    }

    // A palette without contextText falls back to secondaryText for part of speech and usage.
    contextInfo?.let { context ->
        val secondaryText = palette.contextText ?: palette.secondaryText

        // The label and its spacer appear only when the caller passes a label, drawn in the
        // loading color.
        if (contextLabel != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = contextLabel,
                color = palette.loading,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        // The prefix defaults to empty, so only the meaning shows; each context field is skipped
        // when null or blank, so an all-blank response leaves just the label.
        context.meaning?.takeIf { it.isNotBlank() }?.let { meaning ->
            Text(
                text = contextMeaningPrefix + meaning,
                color = palette.accent,
                fontSize = 20.sp,
                lineHeight = 30.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 16.dp)
            )
        }

        // Part of speech and usage share contextTextSize but use different line heights, 28sp and
        // 26sp.
        context.partOfSpeech?.takeIf { it.isNotBlank() }?.let { partOfSpeech ->
            Text(
                text = "词性：$partOfSpeech",
                color = secondaryText,
                fontSize = contextTextSize,
                lineHeight = 28.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        context.usage?.takeIf { it.isNotBlank() }?.let { usage ->
            Text(
                text = "用法：$usage",
                color = secondaryText,
                fontSize = contextTextSize,
                lineHeight = 26.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
