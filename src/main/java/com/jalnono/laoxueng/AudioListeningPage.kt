/*
 * Shows an audio-only listening screen by reusing VideoPlayer with isAudioOnly set to true. It
 * hands the player the audio, the English and Chinese subtitle sources, and the title, subtitle
 * and thumbnail. A back button and an optional reanalyze label sit on top of the player in one
 * Box. The player drives the back button's visibility through a callback that writes local state,
 * so the button fades in or out whenever the player reports a change.
 */
package com.jalnono.laoxueng

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every subtitle Uri and thumbUrl are nullable and forwarded to VideoPlayer as given. The
 * reanalyze parameters default to a hidden label and a no-op callback.
 */
@Composable
fun AudioListeningPage(
    audioUri: Uri,
    subtitleUri: Uri?,
    jsonSubtitleUri: Uri?,
    zhSubtitleUri: Uri?,
    zhJsonSubtitleUri: Uri?,
    title: String,
    subtitle: String,
    thumbUrl: String?,
    videoId: Int? = null,
    showReanalyze: Boolean = false,
    isReanalyzing: Boolean = false,
    onReanalyze: () -> Unit = {},
    onExit: () -> Unit
) {
    // Starts true so the back button is visible before the player first reports, and remember
    // keeps the value across recompositions.
    var showBackButton by remember { mutableStateOf(true) }

    // Box draws its children in order, so the button and label declared after the player appear
    // above it.
    Box(Modifier.fillMaxSize().background(Color(0xFFFFFACD)), contentAlignment = Alignment.TopStart) {
        VideoPlayer(
            modifier = Modifier.fillMaxSize(),
            videoUri = audioUri,
            subtitleUri = subtitleUri,
            jsonSubtitleUri = jsonSubtitleUri,
            zhSubtitleUri = zhSubtitleUri,
            zhJsonSubtitleUri = zhJsonSubtitleUri,
            isAudioOnly = true,
            thumbUrl = thumbUrl,
            audioTitle = title,
            audioSubtitle = subtitle,
            videoId = videoId,
            onShowBackButtonChange = { showBackButton = it }
        )
        // systemBarsPadding keeps the button clear of the status bar in the top start corner.
        AnimatedVisibility(visible = showBackButton, modifier = Modifier.align(Alignment.TopStart), enter = fadeIn(), exit = fadeOut()) {
            IconButton(
                onClick = onExit,
                modifier = Modifier.systemBarsPadding().padding(start = 12.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFF5A4B3C), contentColor = Color(0xFFFFF8E8))
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回", Modifier.size(22.dp))
            }
        }
        if (showReanalyze) {
            // While isReanalyzing is true, the text switches to its in-progress wording and
            // clickable is disabled. Repeated taps cannot fire onReanalyze again until the caller
            // clears the flag.
            val reanalyzeLabel = if (isReanalyzing) "字幕下载中…" else "下载中文字幕"
            Text(
                text = reanalyzeLabel,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 170.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable(enabled = !isReanalyzing, onClick = onReanalyze)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = Color.White,
                fontSize = 11.sp
            )
        }
    }
}
