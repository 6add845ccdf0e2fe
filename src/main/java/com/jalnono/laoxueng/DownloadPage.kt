package com.jalnono.laoxueng

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import kotlinx.coroutines.launch

private val PageBg = Color(0xFFEEF2F6)

private val Ink = Color(0xFF16233A)

private val InkSoft = Color(0xFF5C6B85)

private val Primary = Color(0xFF1F5673)

/** 下载页：提交 YouTube 链接下载视频或中文字幕，并显示代理状态。 */
@Composable
fun DownloadPage(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }
    var healthText by remember { mutableStateOf("代理状态检查中...") }
    var resultText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        healthText = try {
            val response = DictionaryService.healthApi.checkHealth()
            // An unhealthy proxy answers with an error status whose body still has the same shape.
            val health = response.body()
                ?: Gson().fromJson(response.errorBody()?.string(), HealthResponse::class.java)
            val detail = health?.detail?.let { "（${it.errorCode}）${it.message}" }.orEmpty()
            "代理状态：${health?.status ?: response.code()}$detail"
        } catch (e: Exception) {
            "代理状态获取失败：${e.message}"
        }
    }

    // Both calls share one busy flag, so only one request runs at a time.
    fun submit(call: suspend (DownloadRequest) -> String) {
        busy = true
        scope.launch {
            resultText = try {
                call(DownloadRequest(url.trim()))
            } catch (e: Exception) {
                "网络错误：${e.message}"
            } finally {
                busy = false
            }
        }
    }

    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().background(PageBg).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("视频下载", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(healthText, color = InkSoft, fontSize = 13.sp)
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            label = { Text("YouTube 链接") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                submit {
                    val response = DictionaryService.downloadApi.downloadVideo(it)
                    val body = response.body()
                    when {
                        body == null -> "提交失败（${response.code()}）"
                        body.isSuccess -> "已提交下载"
                        else -> "下载失败，错误码 ${body.errorCode}"
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Primary)
        ) { Text("下载视频", color = Color.White) }
        Button(
            onClick = {
                submit {
                    val response = DictionaryService.downloadApi.downloadChineseSubtitle(it)
                    val body = response.body()
                    when {
                        body == null -> "提交失败（${response.code()}）"
                        body.isSuccess -> "中文字幕：${body.subtitleFilename.orEmpty()}\n${body.subtitleUrl.orEmpty()}"
                        else -> "中文字幕获取失败"
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Primary)
        ) { Text("下载中文字幕", color = Color.White) }
        if (resultText.isNotEmpty()) Text(resultText, color = Ink, fontSize = 14.sp)
        TextButton(onClick = onBack) { Text("返回") }
    }
}
