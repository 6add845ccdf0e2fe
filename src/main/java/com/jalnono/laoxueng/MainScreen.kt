package com.jalnono.laoxueng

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext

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
    LaunchedEffect(Unit) { viewModel.triggerUpdateCheck(false) }

    // Full-screen pages cover the tabs while they are open.
    when {
        viewModel.showDownloadPage -> TabTitle("下载")
        viewModel.authScreen != null -> TabTitle("登录")
        viewModel.videoUri != null && viewModel.showIntensiveListening -> TabTitle("精听")
        viewModel.videoUri != null -> TabTitle("播放")
        viewModel.audioUri != null && viewModel.showAudioIntensiveListening -> TabTitle("音频精听")
        viewModel.audioUri != null -> TabTitle("音频")
        else -> MainTabs(viewModel, onOpenBrowser)
    }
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
            when (viewModel.selectedTab) {
                0 -> TabTitle(mainTabs[0].first)
                1 -> VideoLibraryPage(viewModel)
                2 -> UserPage()
                else -> SettingsPage(viewModel)
            }
        }
    }
}

@Composable
private fun TabTitle(title: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(title) }
}
