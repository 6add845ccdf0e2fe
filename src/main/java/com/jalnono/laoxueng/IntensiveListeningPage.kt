package com.jalnono.laoxueng

import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.Loop
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.compose.AsyncImage
import com.jalnono.laoxueng.listening.HighlightedListeningSentence
import com.jalnono.laoxueng.listening.IntensiveGold
import com.jalnono.laoxueng.listening.IntensiveInk
import com.jalnono.laoxueng.listening.IntensivePanel
import com.jalnono.laoxueng.listening.IntensivePaper
import com.jalnono.laoxueng.listening.IntensiveSlate
import com.jalnono.laoxueng.listening.IntensiveTeal
import com.jalnono.laoxueng.listening.IntensiveWordLookupDialog
import com.jalnono.laoxueng.listening.ListeningActionButton
import com.jalnono.laoxueng.listening.ListeningContextLine
import com.jalnono.laoxueng.listening.ListeningMode
import com.jalnono.laoxueng.listening.ListeningNavigationButton
import com.jalnono.laoxueng.listening.ListeningPanelDivider
import com.jalnono.laoxueng.listening.ListeningSessionState
import com.jalnono.laoxueng.lookup.rememberPronunciationPlayer
import com.jalnono.laoxueng.lookup.rememberWordLookupState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val IntensiveError = Color(0xFFFF8A80)

private val threeStepLabels = listOf("盲听", "看字幕", "再盲听")

/**
 * 精听页：逐句播放，可三步循环（盲听、看字幕、再盲听）。
 * onSwitchToPlayer, when given, leads back to the normal player of the same video.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun IntensiveListeningPage(
    audioUri: Uri,
    subtitleUri: Uri?,
    jsonSubtitleUri: Uri?,
    title: String,
    isAudioOnly: Boolean,
    thumbUrl: String?,
    onExit: () -> Unit,
    onCourseComplete: () -> Unit,
    onSwitchToPlayer: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val currentOnCourseComplete by rememberUpdatedState(onCourseComplete)

    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val duration = remember { mutableLongStateOf(0L) }
    val loadError = remember { mutableStateOf<String?>(null) }
    var isLoadingSentences by remember { mutableStateOf(true) }
    var showSentenceList by remember { mutableStateOf(false) }

    val player = remember(audioUri) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(VideoCacheManager.getCacheDataSourceFactory(context)))
            .setLoadControl(VideoCacheManager.createLoadControl())
            .build()
    }
    val playerPreferences = remember { context.getSharedPreferences("player_settings", Context.MODE_PRIVATE) }
    val progressPreferences = remember { context.getSharedPreferences("intensive_progress", Context.MODE_PRIVATE) }
    // Keyed by the media address, so each video or audio keeps its own sentence.
    val progressKey = "sentence_index_$audioUri"
    val session = remember(player) {
        ListeningSessionState(player, progressPreferences, progressKey, playerPreferences)
    }

    DisposableEffect(player) {
        val listener = IntensiveListeningPageListener(isPlaying, player, isBuffering, duration, isAudioOnly, loadError)
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(audioUri))
        player.prepare()
        ListeningPlaybackDisposable(session, player, listener)
    }

    DisposableEffect(isPlaying.value) {
        view.keepScreenOn = isPlaying.value
        KeepScreenOnReset(view)
    }

    LaunchedEffect(session) {
        session.sentences = withContext(Dispatchers.IO) {
            loadIntensiveListeningSentences(context, jsonSubtitleUri, subtitleUri)
        }
        isLoadingSentences = false
    }

    // Started from composition rather than after the load, so the player is only touched on its own thread.
    LaunchedEffect(session.sentences) {
        if (session.sentences.isNotEmpty()) session.selectSentence(progressPreferences.getInt(progressKey, 0))
    }

    // Polled because ExoPlayer has no callback for reaching an arbitrary position.
    LaunchedEffect(session, isPlaying.value) {
        while (isPlaying.value) {
            session.currentPosition = player.currentPosition
            val stopAtMs = session.currentPlaybackWindow?.stopAtMs
            if (stopAtMs != null && session.currentPosition >= stopAtMs) {
                player.pause()
                session.finishWindow(currentOnCourseComplete)
            }
            delay(50)
        }
        // A window reaching past the end of the media stops with the player ended instead. Both the
        // loop that saw it end and the effect restarted by isPlaying get here, so the window is dropped
        // first and finishes once.
        if (player.playbackState == Player.STATE_ENDED && session.currentPlaybackWindow != null) {
            session.currentPlaybackWindow = null
            session.finishWindow(currentOnCourseComplete)
        }
    }

    val lookup = rememberWordLookupState(
        scope = scope,
        pausePlayback = { player.pause() },
        resumePlayback = { player.play() }
    )
    val pronunciation = rememberPronunciationPlayer()
    val showError: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    val sentences = session.sentences
    val index = session.currentIndex
    val sentence = sentences.getOrNull(index)

    Box(Modifier.fillMaxSize().background(IntensiveInk)) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onExit) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回", tint = IntensivePaper)
                }
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = IntensivePaper,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (isBuffering.value) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = IntensiveTeal, strokeWidth = 2.dp)
                }
                if (onSwitchToPlayer != null) {
                    TextButton(onClick = onSwitchToPlayer) { Text("泛听", color = IntensiveTeal) }
                }
            }

            if (isAudioOnly) {
                AsyncImage(
                    model = thumbUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(IntensivePanel),
                    contentScale = ContentScale.Crop
                )
            } else {
                AndroidView(
                    factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)
                )
            }

            Spacer(Modifier.height(12.dp))
            Row {
                Text(
                    text = if (sentences.isEmpty()) "" else "第 ${index + 1} / ${sentences.size} 句",
                    modifier = Modifier.weight(1f),
                    color = IntensiveSlate,
                    fontSize = 12.sp
                )
                Text(
                    "${formatListeningTime(session.currentPosition)} / ${formatListeningTime(duration.longValue)}",
                    color = IntensiveSlate,
                    fontSize = 12.sp
                )
            }
            ListeningContextLine("上一句", sentences.getOrNull(index - 1)?.text, "没有上一句", trimStart = true)
            ListeningPanelDivider()

            Box(Modifier.fillMaxWidth().weight(1f).padding(vertical = 8.dp), contentAlignment = Alignment.CenterStart) {
                val error = loadError.value
                when {
                    error != null -> Text(error, color = IntensiveError, fontSize = 15.sp)
                    isLoadingSentences -> CircularProgressIndicator(color = IntensiveTeal)
                    sentence == null -> Text("没有可精听的字幕", color = IntensiveSlate, fontSize = 15.sp)
                    session.mode == ListeningMode.BLIND -> Text("盲听中，听不懂可点“看字幕”", color = IntensiveSlate, fontSize = 15.sp)
                    else -> HighlightedListeningSentence(sentence, session.currentPosition, 22f) { word ->
                        lookup.lookupIntensive(word, sentence.text, isPlaying.value, showError)
                    }
                }
            }

            ListeningPanelDivider()
            ListeningContextLine("下一句", sentences.getOrNull(index + 1)?.text, "没有下一句")
            Spacer(Modifier.height(12.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ListeningActionButton(
                    label = "重听",
                    detail = "已听 ${session.listenCount} 遍",
                    icon = { Icon(Icons.Rounded.Replay, null, Modifier.size(18.dp)) },
                    containerColor = IntensivePanel,
                    contentColor = IntensivePaper,
                    modifier = Modifier.weight(1f)
                ) {
                    session.playSentence(index, session.mode, session.mode == ListeningMode.BLIND)
                }
                ListeningActionButton(
                    label = if (session.mode == ListeningMode.BLIND) "看字幕" else "隐藏字幕",
                    detail = if (session.mode == ListeningMode.BLIND) "BLIND" else "SUBTITLE",
                    icon = { Icon(Icons.Rounded.Subtitles, null, Modifier.size(18.dp)) },
                    containerColor = IntensivePanel,
                    contentColor = IntensivePaper,
                    modifier = Modifier.weight(1f)
                ) {
                    session.mode = if (session.mode == ListeningMode.BLIND) ListeningMode.SUBTITLE else ListeningMode.BLIND
                }
                ListeningActionButton(
                    label = "三步",
                    detail = if (session.isThreeStepLoop) "${session.threeStepStage + 1}/3 ${threeStepLabels[session.threeStepStage]}" else "关",
                    icon = { Icon(Icons.Rounded.Loop, null, Modifier.size(18.dp)) },
                    containerColor = if (session.isThreeStepLoop) IntensiveGold else IntensivePanel,
                    contentColor = if (session.isThreeStepLoop) IntensiveInk else IntensivePaper,
                    modifier = Modifier.weight(1f)
                ) {
                    session.updateThreeStepLoop(!session.isThreeStepLoop)
                }
            }

            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("自动下一句", color = IntensiveSlate, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = session.isAutoNext,
                    onCheckedChange = {
                        session.isAutoNext = it
                        playerPreferences.edit().putBoolean("three_step_auto_next", it).apply()
                    }
                )
            }

            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ListeningNavigationButton(
                    text = "上一句",
                    enabled = index > 0,
                    modifier = Modifier.weight(1f),
                    icon = { Icon(Icons.Rounded.SkipPrevious, null, tint = IntensivePaper) }
                ) { session.selectSentence(index - 1) }
                ListeningNavigationButton(
                    text = "句子列表",
                    enabled = sentences.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                    icon = { Icon(Icons.AutoMirrored.Rounded.List, null, tint = IntensivePaper) }
                ) { showSentenceList = true }
                ListeningNavigationButton(
                    text = "下一句",
                    enabled = index < sentences.lastIndex,
                    modifier = Modifier.weight(1f),
                    icon = { Icon(Icons.Rounded.SkipNext, null, tint = IntensivePaper) }
                ) { session.selectSentence(index + 1) }
            }
        }

        if (showSentenceList) {
            LazyColumn(Modifier.fillMaxSize().background(IntensiveInk).systemBarsPadding().padding(16.dp)) {
                item {
                    TextButton(onClick = { showSentenceList = false }) { Text("关闭列表", color = IntensiveTeal) }
                }
                itemsIndexed(sentences) { i, item ->
                    Text(
                        "${i + 1}. ${item.text}",
                        color = if (i == index) IntensiveGold else IntensivePaper,
                        fontSize = 15.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showSentenceList = false
                                session.selectSentence(i)
                            }
                            .padding(vertical = 10.dp)
                    )
                }
            }
        }

        if (lookup.showDialog) {
            IntensiveWordLookupDialog(
                wordInfo = lookup.selectedWordInfo,
                contextInfo = lookup.selectedContextInfo,
                isLoadingWord = lookup.isLoadingWord,
                isLoadingContext = lookup.isLoadingContext,
                onDismiss = { lookup.dismissIntensive() },
                onPronounce = pronunciation::pronounce,
                onLookupContext = { lookup.lookupContextIntensive(showError) }
            )
        }
    }
}

// Stages 0 and 1 lead to the next stage; after the last stage (or a plain play) auto next moves on,
// and the last sentence finishing completes the course.
private fun ListeningSessionState.finishWindow(onCourseComplete: () -> Unit) {
    when {
        isThreeStepLoop && threeStepStage < 2 -> playThreeStep(currentIndex, threeStepStage + 1)
        currentIndex == sentences.lastIndex -> onCourseComplete()
        isThreeStepLoop && isAutoNext -> selectSentence(currentIndex + 1)
    }
}

private fun formatListeningTime(ms: Long): String = "%02d:%02d".format(ms / 60_000, ms / 1_000 % 60)
