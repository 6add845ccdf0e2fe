/*
 * Picks what the app shows from MainViewModel state. Full-screen pages take precedence over the
 * bottom-tab scaffold, and the when branches are checked in order, so the download, auth, video
 * and audio pages win in that sequence. The tabbed view keeps its selected index in the view
 * model. The update dialog is drawn after the chosen content, so it appears over any of them.
 * Closing a full-screen page means clearing the view model field that opened it.
 */
package com.jalnono.laoxueng

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext

/**
 * The order fixes the tab indexes that MainViewModel.selectedTab holds and that MainTabs maps to
 * pages.
 */
private val mainTabs: List<Pair<String, ImageVector>> = listOf(
    "盲听训练" to Icons.Filled.Headphones,
    "视频库" to Icons.Filled.VideoLibrary,
    "我的" to Icons.Filled.Person,
    "设置" to Icons.Filled.Settings,
)

/** 主界面：底部四个标签（0 盲听训练、1 视频库、2 我的、3 设置）。 */
@Composable
fun MainScreen(viewModel: MainViewModel, onOpenBrowser: (String) -> Unit) {
    val context = LocalContext.current
    // Restored before the first frame, so every tab sees the saved login at once.
    remember { AuthSession.restore(context.applicationContext) }
    // Keyed on Unit, so this update check runs once when the screen enters composition; the
    // settings row passes true instead.
    LaunchedEffect(Unit) { viewModel.triggerUpdateCheck(false) }

    val onCourseComplete = { Toast.makeText(context, "恭喜，本课精听完成", Toast.LENGTH_SHORT).show() }

    // Full-screen pages cover the tabs while they are open.
    when {
        viewModel.showDownloadPage -> DownloadPage(onBack = { viewModel.showDownloadPage = false })
        // authScreen picks login or register; onScreenChange swaps between the two, and null
        // closes the page.
        viewModel.authScreen != null -> AuthPage(
            screen = viewModel.authScreen!!,
            onScreenChange = { viewModel.authScreen = it },
            onBack = { viewModel.authScreen = null }
        )
        // Must come before the plain video branch, which would otherwise always match first. The
        // title comes from the recent entry whose uri string equals the current video, and is
        // empty when none does.
        viewModel.videoUri != null && viewModel.showIntensiveListening -> IntensiveListeningPage(
            audioUri = viewModel.videoUri!!,
            subtitleUri = viewModel.subtitleUri,
            jsonSubtitleUri = viewModel.jsonSubtitleUri,
            title = viewModel.recentVideos.firstOrNull { it.uri == viewModel.videoUri.toString() }?.name.orEmpty(),
            isAudioOnly = false,
            thumbUrl = null,
            onExit = viewModel::exitIntensiveListening,
            onCourseComplete = onCourseComplete,
            onSwitchToPlayer = viewModel::toggleIntensiveListening
        )
        viewModel.videoUri != null -> VideoPage(viewModel)
        // Subtitle addresses come from the open audio item and become null when the item or the
        // address is absent.
        viewModel.audioUri != null && viewModel.showAudioIntensiveListening -> AudioIntensiveListeningPage(
            audioUri = viewModel.audioUri!!,
            subtitleUri = viewModel.audioItem?.subtitleUrl?.let(Uri::parse),
            jsonSubtitleUri = viewModel.audioItem?.jsonSubtitleUrl?.let(Uri::parse),
            title = viewModel.audioItem?.enTitle.orEmpty(),
            thumbUrl = viewModel.audioItem?.thumbUrl,
            onExit = viewModel::closeAudioPlayer,
            onCourseComplete = onCourseComplete
        )
        viewModel.audioUri != null -> AudioPage(viewModel)
        else -> MainTabs(viewModel, onOpenBrowser)
    }
    // The APK link is opened only when the update carries one; the dialog is cleared either way.
    viewModel.updateInfo?.let { info ->
        UpdateDialog(
            info,
            onUpdate = { info.apk?.let { onOpenBrowser(it.url) }; viewModel.clearUpdateDialog() },
            onLater = viewModel::dismissUpdateDialog
        )
    }
}

@Composable
private fun MainTabs(viewModel: MainViewModel, onOpenBrowser: (String) -> Unit) {
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The destructured pair gives the label and the icon; the icon has no content
                // description because the label text names it.
                mainTabs.forEachIndexed { index, (label, icon) ->
                    NavigationBarItem(
                        selected = viewModel.selectedTab == index,
                        onClick = { viewModel.selectedTab = index },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) }
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Any index other than 0 to 2 falls through to settings.
            when (viewModel.selectedTab) {
                0 -> BlindTrainingPage(viewModel)
                1 -> VideoLibraryPage(viewModel)
                2 -> UserPage(
                    onLoginClick = { viewModel.authScreen = AuthScreen.LOGIN },
                    onRegisterClick = { viewModel.authScreen = AuthScreen.REGISTER },
                    onDownloadClick = { viewModel.showDownloadPage = true }
                )
                else -> SettingsPage(viewModel)
            }
        }
    }
}
