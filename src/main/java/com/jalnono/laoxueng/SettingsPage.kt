/*
 * Renders the settings tab as a column of tappable rows that forward to MainViewModel. It also
 * holds the update dialog that MainScreen shows whenever the view model has update info. Each row
 * gets its click or toggle behaviour from the Modifier passed in, while its trailing slot shows
 * the current state.
 */
package com.jalnono.laoxueng

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SettingsBg = Color(0xFFEEF2F6)
private val SettingsCard = Color(0xFFFFFFFF)
private val SettingsInk = Color(0xFF16233A)
private val SettingsInkSoft = Color(0xFF5C6B85)

/** 设置（标签 3）：水印、清理缓存、检查更新与版本号。 */
@Composable
fun SettingsPage(viewModel: MainViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().background(SettingsBg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The whole row is the toggle; the Switch has no handler of its own, so a tap anywhere
        // flips the watermark exactly once.
        SettingsRow("显示水印", Modifier.toggleable(viewModel.showWatermark, onValueChange = viewModel::setWatermark)) {
            Switch(checked = viewModel.showWatermark, onCheckedChange = null)
        }
        // Disabled while a clear is running, so repeated taps cannot start another.
        SettingsRow("清理缓存", Modifier.clickable(enabled = !viewModel.isClearingCache, onClick = viewModel::clearCache)) {
            if (viewModel.isClearingCache) Text("清理中…", color = SettingsInkSoft, fontSize = 13.sp)
        }
        // Passes true here, while MainScreen's startup check passes false.
        SettingsRow("检查更新", Modifier.clickable { viewModel.triggerUpdateCheck(true) }) {
            Text("当前版本 ${viewModel.versionName}", color = SettingsInkSoft, fontSize = 13.sp)
        }
    }
}

@Composable
private fun SettingsRow(title: String, action: Modifier, trailing: @Composable () -> Unit) {
    // Clip comes before the background and the action, so the ripple follows the rounded corners;
    // the padding comes after, so the padded area is part of the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SettingsCard)
            .then(action).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 fills the free width, which pushes the trailing content to the end.
        Text(title, modifier = Modifier.weight(1f), color = SettingsInk, fontSize = 16.sp)
        trailing()
    }
}

/** 新版本提示：强制更新时不给“稍后”，也不能点外面关掉。 */
@Composable
fun UpdateDialog(info: UpdateData, onUpdate: () -> Unit, onLater: () -> Unit) {
    val context = LocalContext.current
    // A forced update ignores dismiss requests, including back presses, so 立即更新 is the only way
    // out.
    AlertDialog(
        onDismissRequest = { if (!info.forceUpdate) onLater() },
        title = { Text("发现新版本 ${info.latestVersionName.orEmpty()}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                info.changelog.orEmpty().forEach { Text("• $it") }
                // Formatter turns the byte count into a localized size such as 1.5 MB; nothing is
                // shown when no APK is attached.
                info.apk?.let { Text("大小 ${Formatter.formatFileSize(context, it.size)}", color = SettingsInkSoft) }
            }
        },
        confirmButton = { TextButton(onClick = onUpdate) { Text("立即更新") } },
        dismissButton = if (info.forceUpdate) null else {
            { TextButton(onClick = onLater) { Text("稍后") } }
        }
    )
}
