/*
 * Provides stateless Compose pieces for a player screen: a delay that turns a raw buffering signal
 * into a later flag, a dimmed full-size overlay with a spinner and an optional message, and a
 * button that opens a playback-speed dropdown. None of them keeps its own state. The caller owns
 * the buffering flag, the menu's expanded state and the chosen speed, and learns of changes only
 * through the callbacks.
 */
package com.jalnono.laoxueng.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Reports buffering only once it has lasted longer than delayMs; resets immediately otherwise.
@Composable
fun DelayedBufferingFlag(
    isBuffering: Boolean,
    delayMs: Long = 400L,
    onChange: (Boolean) -> Unit
) {
    // rememberUpdatedState lets the running effect call the newest onChange without restarting the
    // delay when the caller passes a new lambda.
    val latestOnChange by rememberUpdatedState(onChange)
    // Keyed on isBuffering, so each change cancels the pending delay. A true, false, true flicker
    // within 400 ms restarts the wait and never reports true early.
    LaunchedEffect(isBuffering) {
        // Clearing first makes the flag false on every change, including the start of a new
        // buffering period.
        latestOnChange(false)
        if (isBuffering) {
            delay(delayMs)
            latestOnChange(true)
        }
    }
}

/**
 * Fills its parent with a black scrim at scrimAlpha and centers a spinner, with the message under
 * it.
 */
@Composable
fun BufferingOverlay(
    indicatorColor: Color,
    modifier: Modifier = Modifier,
    message: String? = null,
    indicatorSize: Dp = 48.dp,
    strokeWidth: Dp = 4.dp,
    scrimAlpha: Float = 0.3f
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrimAlpha)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(indicatorSize),
                color = indicatorColor,
                strokeWidth = strokeWidth
            )
            // A null message draws neither the text nor the 12 dp spacer, so the spinner alone
            // stays centered.
            message?.let {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = it,
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * The menu opens only when the caller sets expanded to true in response to onExpandedChange. The
 * default label is a fixed word at exactly 1.0 and the number otherwise, so 0.8f shows "0.8x".
 */
@Composable
fun PlaybackSpeedMenu(
    playbackSpeed: Float,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSpeedSelected: (Float) -> Unit,
    modifier: Modifier = Modifier,
    speeds: List<Float> = listOf(1.0f, 0.9f, 0.8f, 0.7f, 0.6f),
    label: String = if (playbackSpeed == 1.0f) "倍速" else "${playbackSpeed}x",
    textColor: Color = Color.White,
    fontWeight: FontWeight = FontWeight.Bold,
    buttonHeight: Dp = 28.dp,
    menuBackground: Color? = null
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        TextButton(
            onClick = { onExpandedChange(true) },
            modifier = Modifier.height(buttonHeight),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text(
                text = label,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = fontWeight
            )
        }
        // A null menuBackground keeps the menu's default background. Otherwise the colour is
        // applied through a background modifier.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = menuBackground?.let { Modifier.background(it) } ?: Modifier
        ) {
            // Items appear in the order given. Picking one reports the speed and then requests
            // closing. Nothing checks that playbackSpeed is in the list.
            speeds.forEach { speed ->
                DropdownMenuItem(
                    text = { Text("${speed}x") },
                    onClick = {
                        onSpeedSelected(speed)
                        onExpandedChange(false)
                    }
                )
            }
        }
    }
}
