/*
 * Plays a video or an audio-only item through a media controller, draws subtitles whose words can
 * be tapped for lookup, and shows seek, play/pause, speed and subtitle-mode controls. Subtitle
 * cues load in effects keyed on their Uris. Live playback values sit in ps, which
 * PlaybackStateEffects keeps updated from the controller. Subtitle mode, cue indices, font size
 * and the mode notice sit in overlay, which is built on the subtitle_settings preferences. When
 * both the controller and a Uri are present, the saved position is read, the item is set and
 * playback starts. The same savePosition lambda goes to both effect helpers, so either one can
 * store progress through RecentVideosManager.
 */
package com.jalnono.laoxueng

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import coil.compose.AsyncImage
import com.jalnono.laoxueng.lookup.WordLookupBody
import com.jalnono.laoxueng.lookup.WordLookupHeader
import com.jalnono.laoxueng.lookup.WordLookupPalette
import com.jalnono.laoxueng.lookup.rememberPronunciationPlayer
import com.jalnono.laoxueng.lookup.rememberWordLookupState
import com.jalnono.laoxueng.player.BufferingOverlay
import com.jalnono.laoxueng.player.PlaybackSpeedMenu
import com.jalnono.laoxueng.player.PlaybackStateEffects
import com.jalnono.laoxueng.player.PlayerEnvironmentEffects
import com.jalnono.laoxueng.player.rememberMediaController
import com.jalnono.laoxueng.player.rememberVideoPlayerState
import com.jalnono.laoxueng.subtitle.SubtitleCue
import com.jalnono.laoxueng.subtitle.SubtitleMode
import com.jalnono.laoxueng.subtitle.loadChineseCues
import com.jalnono.laoxueng.subtitle.loadEnglishCues
import com.jalnono.laoxueng.subtitle.rememberSubtitleOverlayState
import com.jalnono.laoxueng.ui.subtitle.ClickableSubtitleText
import com.jalnono.laoxueng.ui.subtitle.ClickableTimedSubtitleText
import com.jalnono.laoxueng.ui.subtitle.SubtitleText
import kotlinx.coroutines.delay

private val VideoBackground = Color(0xFF000000)
private val AudioBackground = Color(0xFFFFFACD)
private val AudioTitleColor = Color(0xFF5A4B3C)
private val AudioSubtitleColor = Color(0xFF8C7B68)
private val ControlsScrim = Color(0x99000000)
private val Accent = Color(0xFFFFD54F)
private val ErrorText = Color(0xFFFF8A80)
private val LookupBackground = Color(0xFF2B2B2B)
private val LookupSecondary = Color(0xFFB0B0B0)

private val lookupPalette = WordLookupPalette(
    primaryText = Color.White,
    secondaryText = LookupSecondary,
    accent = Accent,
    loading = Accent,
    closeTint = LookupSecondary
)

/**
 * Supplies the label on the subtitle toggle button and the text of the notice shown after each
 * switch.
 */
private fun modeLabel(mode: SubtitleMode) = when (mode) {
    SubtitleMode.ENGLISH -> "英文字幕"
    SubtitleMode.CHINESE -> "中文字幕"
    SubtitleMode.NONE -> "字幕关闭"
}

/**
 * Minutes are never folded into hours. For example, 754000 ms is 754 s and prints 12:34, while
 * 3725000 ms is 3725 s and prints 62:05.
 */
private fun formatTime(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/** 视频或音频（isAudioOnly）播放器：字幕、点词查询、倍速，并按 RecentVideosManager 记住进度。 */
@Composable
fun VideoPlayer(
    modifier: Modifier = Modifier,
    videoUri: Uri?,
    subtitleUri: Uri?,
    jsonSubtitleUri: Uri?,
    zhSubtitleUri: Uri?,
    zhJsonSubtitleUri: Uri?,
    isAudioOnly: Boolean = false,
    thumbUrl: String? = null,
    audioTitle: String? = null,
    audioSubtitle: String? = null,
    videoId: Int? = null,
    onShowBackButtonChange: (Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = rememberMediaController()
    val ps = rememberVideoPlayerState()
    // The preferences are fetched once per composition and handed to the overlay state, so
    // subtitle settings stored there outlast the screen.
    val prefs = remember { context.getSharedPreferences("subtitle_settings", Context.MODE_PRIVATE) }
    val overlay = rememberSubtitleOverlayState(prefs, initialAudioPanelOffsetY = 0f, initialDialogOffsetY = 0f)
    // Both lists start empty, and getOrNull on an empty list gives null, so no subtitle is drawn
    // until loading finishes.
    var cues by remember { mutableStateOf(emptyList<SubtitleCue>()) }
    var zhCues by remember { mutableStateOf(emptyList<SubtitleCue>()) }

    // Reloads only when one of the English Uris changes, and replaces the whole list with the
    // result.
    LaunchedEffect(jsonSubtitleUri, subtitleUri) { cues = loadEnglishCues(context, jsonSubtitleUri, subtitleUri) }
    // Also keyed on the English JSON Uri, because loadChineseCues is given that Uri too and its
    // result may depend on it.
    LaunchedEffect(zhSubtitleUri, zhJsonSubtitleUri, jsonSubtitleUri) {
        zhCues = loadChineseCues(context, zhSubtitleUri, zhJsonSubtitleUri, jsonSubtitleUri)
    }

    // Audio keeps its own position in the recent entry, so the video and its audio resume separately.
    // Read from ps, which outlives the controller: on leaving, the controller may be released first.
    // Before the media is loaded there is no position to keep.
    val savePosition: (Uri?) -> Unit = { uri ->
        if (uri != null && ps.totalDuration > 0) {
            // The key is the Uri's string form, so a file reached through a different Uri string
            // starts without a saved position.
            if (isAudioOnly) RecentVideosManager.saveAudioPlaybackPosition(context, uri.toString(), ps.currentPosition, ps.totalDuration)
            else RecentVideosManager.savePlaybackPosition(context, uri.toString(), ps.currentPosition, ps.totalDuration)
        }
    }

    // The controller can be null at first, so this effect is keyed on it as well and runs again
    // once it appears or the Uri changes. The start position is read first so that setMediaItem
    // opens at the saved offset, and any earlier error text is cleared before the new item loads.
    LaunchedEffect(player, videoUri) {
        val p = player ?: return@LaunchedEffect
        val uri = videoUri ?: return@LaunchedEffect
        val start = if (isAudioOnly) RecentVideosManager.getAudioPlaybackPosition(context, uri.toString())
        else RecentVideosManager.getPlaybackPosition(context, uri.toString())
        ps.playbackError = null
        p.setMediaItem(MediaItem.fromUri(uri), start)
        p.prepare()
        p.play()
    }

    // Lookup is given pause and resume callbacks for the controller; both do nothing while the
    // controller is null.
    val lookup = rememberWordLookupState(scope, pausePlayback = { player?.pause() }, resumePlayback = { player?.play() })
    val pronunciation = rememberPronunciationPlayer()

    // The cue lists go in as provider lambdas, so the effects always read the latest lists without
    // restarting when they reload. Controller visibility is passed straight up to the caller,
    // which is how VideoPage shows and hides its top bar.
    PlaybackStateEffects(
        player = player,
        videoUri = videoUri,
        ps = ps,
        overlay = overlay,
        subtitleCuesProvider = { cues },
        zhSubtitleCuesProvider = { zhCues },
        isAudioOnly = isAudioOnly,
        savePosition = savePosition,
        onIsPlayingChanged = {},
        onControllerVisibilityChanged = onShowBackButtonChange
    )
    // context as? Activity gives null when the composable is not hosted directly in an Activity.
    // The lookup dialog's open state and the controller go in as providers, so they are read fresh
    // each time.
    PlayerEnvironmentEffects(
        activity = context as? Activity,
        isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
        composeView = LocalView.current,
        ps = ps,
        dialogOpenProvider = { lookup.showDialog },
        playerProvider = { player },
        videoUri = videoUri,
        savePosition = savePosition
    )

    // Keyed on the notice text: a different notice restarts the 2000 ms countdown, while setting
    // the same text again leaves the running countdown in place.
    LaunchedEffect(overlay.subtitleModeNotice) {
        if (overlay.subtitleModeNotice != null) {
            delay(2000)
            overlay.subtitleModeNotice = null
        }
    }

    // A tap anywhere outside the inner clickable controls toggles the controls and records an
    // interaction in ps.
    Box(
        modifier
            .background(if (isAudioOnly) AudioBackground else VideoBackground)
            .clickable {
                ps.showControls = !ps.showControls
                ps.markInteraction()
            }
    ) {
        // Audio-only mode shows the cover image and titles on a light background in place of a
        // video surface.
        if (isAudioOnly) {
            Column(
                Modifier.align(Alignment.TopCenter).systemBarsPadding().padding(top = 64.dp, start = 24.dp, end = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AsyncImage(
                    model = thumbUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(16.dp))
                )
                Spacer(Modifier.height(16.dp))
                Text(audioTitle.orEmpty(), color = AudioTitleColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(audioSubtitle.orEmpty(), color = AudioSubtitleColor, fontSize = 15.sp)
            }
        } else {
            // factory creates the SurfaceView once. update runs again on recomposition, so a
            // controller that connects later is still bound to the surface.
            AndroidView(
                factory = { SurfaceView(it) },
                modifier = Modifier.fillMaxSize(),
                update = { player?.setVideoSurfaceView(it) }
            )
        }

        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 120.dp)) {
            // The context lambda returns the current English cue's text when lookup asks for it,
            // or an empty string when there is no cue at that index.
            val onWordClick: (String) -> Unit = { word ->
                lookup.lookup(word) { cues.getOrNull(overlay.currentSubtitleIndex)?.text.orEmpty() }
            }
            when (overlay.subtitleMode) {
                SubtitleMode.ENGLISH -> cues.getOrNull(overlay.currentSubtitleIndex)?.let { cue ->
                    if (cue.words.isNotEmpty()) {
                        // Cues with word entries are drawn with ps.currentPosition passed in; cues
                        // without words fall back to plain clickable text.
                        ClickableTimedSubtitleText(cue, ps.currentPosition, overlay.subtitleFontSize, onWordClick)
                    } else {
                        ClickableSubtitleText(cue.text, overlay.subtitleFontSize, onWordClick)
                    }
                }
                // Chinese cues use their own index, because the two cue lists need not line up one
                // to one, and these lines offer no word lookup.
                SubtitleMode.CHINESE -> zhCues.getOrNull(overlay.currentZhSubtitleIndex)?.let {
                    SubtitleText(it.text, overlay.subtitleFontSize)
                }
                SubtitleMode.NONE -> Unit
            }
        }

        if (ps.showBufferingIndicator) BufferingOverlay(indicatorColor = Accent)

        ps.playbackError?.let {
            Text(it, color = ErrorText, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center).padding(24.dp))
        }

        overlay.subtitleModeNotice?.let {
            Text(
                it,
                color = Color.White,
                modifier = Modifier.align(Alignment.Center).background(ControlsScrim, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }

        // While paused the controls are always shown, whatever showControls says.
        if (ps.showControls || !ps.isPlayingState) {
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(ControlsScrim)
                    .systemBarsPadding().padding(horizontal = 8.dp)
            ) {
                // Before the media loads, totalDuration is 0; coerceAtLeast(1L) then makes the
                // range 0f..1f, so the range is never empty and the value is clamped into it.
                // During a drag only ps changes, and the controller seeks once, when the drag
                // finishes.
                Slider(
                    value = ps.currentPosition.toFloat().coerceIn(0f, ps.totalDuration.coerceAtLeast(1L).toFloat()),
                    onValueChange = {
                        ps.isDraggingSlider = true
                        ps.currentPosition = it.toLong()
                        ps.markInteraction()
                    },
                    onValueChangeFinished = {
                        player?.seekTo(ps.currentPosition)
                        ps.isDraggingSlider = false
                    },
                    valueRange = 0f..ps.totalDuration.coerceAtLeast(1L).toFloat(),
                    colors = SliderDefaults.colors(thumbColor = Accent, activeTrackColor = Accent)
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The action follows the controller's own isPlaying, while the icon follows
                    // ps.isPlayingState.
                    IconButton(onClick = {
                        ps.markInteraction()
                        player?.let { if (it.isPlaying) it.pause() else it.play() }
                    }) {
                        Icon(
                            if (ps.isPlayingState) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (ps.isPlayingState) "暂停" else "播放",
                            tint = Color.White
                        )
                    }
                    Text(
                        "${formatTime(ps.currentPosition)} / ${formatTime(ps.totalDuration)}",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // Choosing a speed only writes ps.playbackSpeed here; opening or closing the
                    // menu also counts as an interaction.
                    PlaybackSpeedMenu(
                        playbackSpeed = ps.playbackSpeed,
                        expanded = ps.isSpeedMenuExpanded,
                        onExpandedChange = { ps.isSpeedMenuExpanded = it; ps.markInteraction() },
                        onSpeedSelected = { ps.playbackSpeed = it }
                    )
                    // The mode cycles ENGLISH, CHINESE, NONE and back to ENGLISH. For example,
                    // with zhCues empty it goes ENGLISH, then NONE, then ENGLISH, never stopping
                    // on a Chinese mode that has no lines to show.
                    TextButton(onClick = {
                        ps.markInteraction()
                        // Chinese is offered only when this video has Chinese cues.
                        overlay.subtitleMode = when (overlay.subtitleMode) {
                            SubtitleMode.ENGLISH -> if (zhCues.isNotEmpty()) SubtitleMode.CHINESE else SubtitleMode.NONE
                            SubtitleMode.CHINESE -> SubtitleMode.NONE
                            SubtitleMode.NONE -> SubtitleMode.ENGLISH
                        }
                        overlay.subtitleModeNotice = "已切换：${modeLabel(overlay.subtitleMode)}"
                    }) {
                        Text(modeLabel(overlay.subtitleMode), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // The dialog is drawn last, so it covers the subtitles, the notice and the controls.
        if (lookup.showDialog) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp).fillMaxWidth()
                    .background(LookupBackground, RoundedCornerShape(16.dp))
                    .padding(20.dp)
            ) {
                WordLookupHeader(
                    wordInfo = lookup.selectedWordInfo,
                    palette = lookupPalette,
                    onDismiss = { lookup.dismiss() },
                    onPronounce = { pronunciation.pronounce(it) }
                )
                // Context lookup is started from the body. Both parts read the same lookup state,
                // so the header and body always describe the same word.
                WordLookupBody(
                    wordInfo = lookup.selectedWordInfo,
                    contextInfo = lookup.selectedContextInfo,
                    isLoadingWord = lookup.isLoadingWord,
                    isLoadingContext = lookup.isLoadingContext,
                    palette = lookupPalette,
                    onLookupContext = { lookup.lookupContext() }
                )
            }
        }
    }
}
