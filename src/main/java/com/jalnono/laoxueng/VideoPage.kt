/*
 * VideoPage and AudioPage connect MainViewModel to the full-screen players, reading its state
 * directly so each recomposition follows it. VideoPage stacks VideoPlayer, an optional watermark
 * and a top bar in one Box. The bar's visibility comes from the player's controller-visibility
 * callback, and its buttons call back into the view model to close, toggle intensive listening,
 * load a local subtitle or request Chinese subtitles. AudioPage turns the current audio item's URL
 * strings into Uris and passes them, along with the view model's reanalyze state and callbacks, to
 * AudioListeningPage.
 */
package com.jalnono.laoxueng

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PageBackground = Color(0xFF000000)
private val WatermarkColor = Color(0x66FFFFFF)

/**
 * Null, empty and whitespace-only strings all give null, so a blank URL field counts as having no
 * subtitle; any other text goes through Uri.parse.
 */
private fun String?.toUriOrNull(): Uri? = this?.takeIf { it.isNotBlank() }?.let(Uri::parse)

/** 视频播放页：播放器加返回、精听切换、本地字幕与中文字幕请求。 */
@Composable
fun VideoPage(viewModel: MainViewModel) {
    // Follows the player's controls, so the top bar hides and shows with them.
    var showTopBar by remember { mutableStateOf(true) }
    // OpenDocument gives back null when the picker is cancelled, so the view model only hears
    // about a file that was actually chosen.
    val pickSubtitle = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::onLocalSubtitlePicked)
    }

    // Children are drawn in order, so the player sits at the bottom and the watermark and top bar
    // are painted over the video.
    Box(Modifier.fillMaxSize().background(PageBackground)) {
        VideoPlayer(
            modifier = Modifier.fillMaxSize(),
            videoUri = viewModel.videoUri,
            subtitleUri = viewModel.subtitleUri,
            jsonSubtitleUri = viewModel.jsonSubtitleUri,
            zhSubtitleUri = viewModel.zhSubtitleUri,
            zhJsonSubtitleUri = viewModel.zhJsonSubtitleUri,
            videoId = viewModel.currentVideoId,
            onShowBackButtonChange = { showTopBar = it }
        )
        // The watermark is anchored to the top-end corner and pushed 56 dp below the system bars,
        // away from the top bar at the top-start corner.
        if (viewModel.showWatermark) {
            Text(
                "老学英",
                color = WatermarkColor,
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.TopEnd).systemBarsPadding().padding(top = 56.dp, end = 16.dp)
            )
        }
        if (showTopBar) {
            Row(Modifier.align(Alignment.TopStart).systemBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = viewModel::closePlayer) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回", tint = Color.White)
                }
                TextButton(onClick = viewModel::toggleIntensiveListening) { Text("精听", color = Color.White) }
                // SRT files come with all kinds of MIME types, so any file may be picked.
                TextButton(onClick = { pickSubtitle.launch(arrayOf("*/*")) }) { Text("本地字幕", color = Color.White) }
                // The subtitle request button appears only for a video with an id that still lacks
                // Chinese subtitles; while a reanalysis runs it stays visible but disabled, and
                // its label switches to the in-progress text.
                if (viewModel.currentVideoId != null && !viewModel.hasChineseSubtitle) {
                    TextButton(onClick = viewModel::reanalyzeCurrentVideo, enabled = !viewModel.isReanalyzing) {
                        Text(if (viewModel.isReanalyzing) "字幕下载中…" else "下载中文字幕", color = Color.White)
                    }
                }
            }
        }
    }
}

/** 有声模式：audioItem 的字幕交给 AudioListeningPage。 */
@Composable
fun AudioPage(viewModel: MainViewModel) {
    // If either the audio Uri or the audio item is missing, nothing is drawn.
    val audioUri = viewModel.audioUri ?: return
    val item = viewModel.audioItem ?: return
    // Same rule as MainViewModel.hasChineseSubtitle, applied to the audio's own subtitles.
    val hasChinese = if (item.jsonSubtitleUrl.toUriOrNull() != null) item.zhJsonSubtitleUrl.toUriOrNull() != null
    else item.zhSubtitleUrl.toUriOrNull() != null
    // Chinese counts as present only in the format that matches the English subtitles. For
    // example, with jsonSubtitleUrl set, zhJsonSubtitleUrl blank and zhSubtitleUrl set, hasChinese
    // is false, so the reanalyze button still shows.
    AudioListeningPage(
        audioUri = audioUri,
        subtitleUri = item.subtitleUrl.toUriOrNull(),
        jsonSubtitleUri = item.jsonSubtitleUrl.toUriOrNull(),
        zhSubtitleUri = item.zhSubtitleUrl.toUriOrNull(),
        zhJsonSubtitleUri = item.zhJsonSubtitleUrl.toUriOrNull(),
        title = item.enTitle,
        subtitle = item.zhTitle,
        thumbUrl = item.thumbUrl,
        videoId = item.id,
        showReanalyze = viewModel.currentVideoId != null && !hasChinese,
        isReanalyzing = viewModel.isReanalyzing,
        onReanalyze = viewModel::reanalyzeCurrentVideo,
        onExit = viewModel::closeAudioPlayer
    )
}
