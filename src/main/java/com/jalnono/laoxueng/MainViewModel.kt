/*
 * Holds the state for the video and audio players and the settings screens as Compose state that
 * the UI reads. Most of these fields have private setters. Opening an online item or a history
 * entry fills the media and subtitle URIs and records the entry through RecentVideosManager. Each
 * http subtitle is then copied into filesDir in the background, after which the history entry is
 * pointed at the local copy. Reanalysis posts a request and then polls the video detail until a
 * Chinese JSON subtitle appears. Settings, cache clearing and update checks use the "app_settings"
 * preferences and report back by toast. Every coroutine runs in viewModelScope.
 */
package com.jalnono.laoxueng

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Log tag for failed reanalysis requests, written by logReanalyzeFailure.
         */
        private const val REANALYZE_ERROR_TAG = "ReanalyzeApi"
    }

    /**
     * Either field is null when the error body did not supply it.
     */
    private data class ParsedReanalyzeError(
        val message: String?,
        val errorCode: String?
    )

    val versionName: String
    val versionCode: Int

    /**
     * A cached subtitle's file name is filePrefix, then the hashCode of the video URI string, then
     * fileExt. For example, a JSON subtitle for a video whose URI hashes to 123 is saved as
     * json_sub_123.json. One video and kind therefore always reuse the same file.
     */
    private enum class SubtitleKind(val filePrefix: String, val fileExt: String) {
        ENGLISH("sub_", ".srt"),
        CHINESE("zh_sub_", ".srt"),
        JSON("json_sub_", ".json"),
        ZH_JSON("zh_json_sub_", ".json")
    }

    /**
     * context is a getter with no backing field, so it can be used here even though it is declared
     * further down.
     */
    init {
        val pair = try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val vCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode packs versionCodeMajor into the high 32 bits, so toInt() keeps
                // only the low 32 bits, which hold the plain versionCode.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
            (packageInfo.versionName ?: "1.0") to vCode
        } catch (e: Exception) {
            "1.0" to 1
        }
        // If reading the package info fails for any reason, the values become "1.0" and 1. A
        // missing versionName alone falls back to "1.0".
        versionName = pair.first
        versionCode = pair.second
    }

    // --- 状态 ---
    private val context: Context get() = getApplication()
    /**
     * The preferences are looked up on each access instead of being stored in a field.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    var videoUri by mutableStateOf<Uri?>(null)
        private set
    var audioUri by mutableStateOf<Uri?>(null)
        private set
    var audioItem by mutableStateOf<VideoItem?>(null)
        private set
    var showAudioIntensiveListening by mutableStateOf(false)
        private set
    var subtitleUri by mutableStateOf<Uri?>(null)
        private set
    var jsonSubtitleUri by mutableStateOf<Uri?>(null)
        private set
    var zhSubtitleUri by mutableStateOf<Uri?>(null)
        private set
    var zhJsonSubtitleUri by mutableStateOf<Uri?>(null)
        private set
    var currentYoutubeUrl by mutableStateOf<String?>(null)
        private set
    var currentVideoId by mutableStateOf<Int?>(null)
        private set
    var showIntensiveListening by mutableStateOf(false)
        private set
    /**
     * This flag and the two below have public setters, so the UI writes them directly.
     */
    var isVideoPlaying by mutableStateOf(false)   
    var isControllerVisible by mutableStateOf(true)
    var isReanalyzing by mutableStateOf(false)
        private set
    /**
     * Kept so that resetReanalyze can cancel both the request and the polling that follows it.
     */
    private var reanalyzeJob: Job? = null

    /**
     * When a JSON subtitle is open, only a Chinese JSON subtitle counts; otherwise the Chinese SRT
     * decides. For example, JSON set, Chinese SRT set and Chinese JSON null gives false.
     */
    val hasChineseSubtitle: Boolean
        get() = if (jsonSubtitleUri != null) zhJsonSubtitleUri != null else zhSubtitleUri != null
    
    var selectedTab by mutableIntStateOf(0)
    var authScreen by mutableStateOf<AuthScreen?>(null)
    var showDownloadPage by mutableStateOf(false)
    
    /**
     * Read from storage once at construction; refreshRecentVideos reloads it afterwards.
     */
    var recentVideos by mutableStateOf<List<RecentVideo>>(RecentVideosManager.getRecentVideos(context))
        private set

    // watermark toggle state
    var showWatermark by mutableStateOf(prefs.getBoolean("show_watermark", false))
        private set

    // 字幕/视频缓存相关
    var isClearingCache by mutableStateOf(false)
        private set


    // 版本更新相关
    var updateInfo by mutableStateOf<UpdateData?>(null)
        private set

    // --- 业务逻辑 ---

    fun refreshRecentVideos() {
        // Runs after every open and every subtitle cache, so each call may also start the audio
        // URL fetch below.
        recentVideos = RecentVideosManager.getRecentVideos(context)

        val latestRecent = recentVideos.firstOrNull()
        // Only the newest entry is repaired, and only when it has an id but no audio URL. A failed
        // fetch leaves the list as it was.
        if (latestRecent != null && latestRecent.audioUrl.isNullOrBlank() && latestRecent.videoId != null) {
            viewModelScope.launch {
                val latest = runCatching { DictionaryService.api.getVideoDetail(latestRecent.videoId) }
                    .getOrNull() ?: return@launch
                RecentVideosManager.updateAudioUrl(context, latestRecent.videoId, latest.audioUrl)
                recentVideos = RecentVideosManager.getRecentVideos(context)
            }
        }
    }

    /**
     * Storage is cleared first; the list is then emptied directly instead of being reloaded.
     */
    fun clearHistory() {
        RecentVideosManager.clearHistory(context)
        recentVideos = emptyList()
    }

    fun openOnlineVideo(uri: Uri, subtitle: Uri?, item: VideoItem, openIntensive: Boolean) {
        // Cancels any reanalysis still running for the previously opened item.
        resetReanalyze()
        videoUri = uri
        subtitleUri = subtitle
        // Blank URL strings become null rather than being parsed into a URI.
        jsonSubtitleUri = item.jsonSubtitleUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        zhSubtitleUri = item.zhSubtitleUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        zhJsonSubtitleUri = item.zhJsonSubtitleUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        currentYoutubeUrl = item.youtubeUrl
        // An id of 0 or below is treated as no id, which later makes reanalyzeCurrentVideo stop
        // with a toast.
        currentVideoId = item.id.takeIf { it > 0 }
        showIntensiveListening = openIntensive

        val videoUriStr = uri.toString()
        // History first stores the online subtitle URL; cacheOnlineSubtitle later swaps in the
        // local file URI once the download finishes.
        recordHistory(item, videoUriStr, openIntensive, subtitleUri = subtitle?.toString())

        // 后台静默缓存
        subtitle?.toString()?.takeIf { it.startsWith("http") }?.let { cacheOnlineSubtitle(videoUriStr, it, SubtitleKind.ENGLISH) }
        // Only http and https addresses are cached, since both start with "http". Local URIs are
        // left as they are.
        item.jsonSubtitleUrl?.takeIf { it.startsWith("http") }?.let { cacheOnlineSubtitle(videoUriStr, it, SubtitleKind.JSON) }
        item.zhSubtitleUrl?.takeIf { it.startsWith("http") }?.let { cacheOnlineSubtitle(videoUriStr, it, SubtitleKind.CHINESE) }
        item.zhJsonSubtitleUrl?.takeIf { it.startsWith("http") }?.let { cacheOnlineSubtitle(videoUriStr, it, SubtitleKind.ZH_JSON) }
        refreshRecentVideos()
    }

    fun openOnlineAudio(uri: Uri, item: VideoItem, openIntensive: Boolean) {
        // Closes the video player first, which also cancels reanalysis, so video and audio are not
        // open at the same time.
        closePlayer()
        audioUri = uri
        audioItem = item
        showAudioIntensiveListening = openIntensive
        currentYoutubeUrl = item.youtubeUrl
        currentVideoId = item.id.takeIf { it > 0 }

        // The audio URL saved to history falls back to the played URI when the item has none.
        recordHistory(item, uri.toString(), openIntensive, audioUrl = item.audioUrl ?: uri.toString())
        refreshRecentVideos()
    }

    private fun recordHistory(
        item: VideoItem, playedUri: String, openIntensive: Boolean,
        subtitleUri: String? = null, audioUrl: String? = item.audioUrl
    ) {
        // The entry is saved under playedUri, and enTitle is used for both name and enTitle.
        RecentVideosManager.saveVideo(
            context = context, uri = playedUri, enTitle = item.enTitle,
            youtubeUrl = item.youtubeUrl, zhSubtitleUri = item.zhSubtitleUrl, 
            zhJsonSubtitleUri = item.zhJsonSubtitleUrl, jsonSubtitleUri = item.jsonSubtitleUrl, 
            name = item.enTitle, zhTitle = item.zhTitle, 
            thumbUrl = item.thumbUrl, level = item.level, videoId = item.id, 
            listeningMode = if (openIntensive) ListeningEntryMode.INTENSIVE else ListeningEntryMode.EXTENSIVE,
            subtitleUri = subtitleUri, audioUrl = audioUrl
        )
    }

    fun openRecentVideo(recent: RecentVideo, openIntensive: Boolean) {
        // Runs immediately, while the player state below is only set after the detail request
        // returns or fails.
        resetReanalyze()
        viewModelScope.launch {
            // With no id, or if the request fails, latest is null and every subtitle comes from
            // the saved entry alone.
            val latest = recent.videoId?.let { id ->
                runCatching { DictionaryService.api.getVideoDetail(id) }.getOrNull()
            }
            val videoUriStr = recent.uri
            videoUri = Uri.parse(videoUriStr)
            subtitleUri = resolveSubtitleUri(latest?.subtitleUrl, recent.subtitleUri)
            jsonSubtitleUri = resolveSubtitleUri(latest?.jsonSubtitleUrl, recent.jsonSubtitleUri)
            zhSubtitleUri = resolveSubtitleUri(latest?.zhSubtitleUrl, recent.zhSubtitleUri)
            zhJsonSubtitleUri = resolveSubtitleUri(latest?.zhJsonSubtitleUrl, recent.zhJsonSubtitleUri)
            currentYoutubeUrl = recent.youtubeUrl
            currentVideoId = recent.videoId
            showIntensiveListening = openIntensive
            // Saved to the front in its mode, so it is the last played one; other fields are kept.
            RecentVideosManager.saveVideo(
                context = context, uri = videoUriStr, name = recent.name, videoId = recent.videoId,
                listeningMode = if (openIntensive) ListeningEntryMode.INTENSIVE else ListeningEntryMode.EXTENSIVE
            )
            refreshRecentVideos()

            // A resolved URI is remote only when no local copy still exists, so only missing
            // copies are downloaded again.
            cacheIfRemote(videoUriStr, subtitleUri, SubtitleKind.ENGLISH)
            cacheIfRemote(videoUriStr, jsonSubtitleUri, SubtitleKind.JSON)
            cacheIfRemote(videoUriStr, zhSubtitleUri, SubtitleKind.CHINESE)
            cacheIfRemote(videoUriStr, zhJsonSubtitleUri, SubtitleKind.ZH_JSON)
        }
    }

    fun openRecentAudio(recent: RecentVideo, openIntensive: Boolean) {
        viewModelScope.launch {
            // Does nothing without an id or a successful detail request, because the item passed
            // to openOnlineAudio comes from the server.
            val videoId = recent.videoId ?: return@launch
            val item = runCatching { DictionaryService.api.getVideoDetail(videoId) }.getOrNull() ?: return@launch
            // The server's audio URL is preferred over the saved one; if both are blank, nothing
            // opens.
            val audioUrl = item.audioUrl?.takeIf { it.isNotBlank() }
                ?: recent.audioUrl?.takeIf { it.isNotBlank() }
                ?: return@launch
            openOnlineAudio(Uri.parse(audioUrl), item, openIntensive)
        }
    }

    // 优先使用仍然存在的本地副本，其次远程地址，最后退回保存的地址
    private fun resolveSubtitleUri(remote: String?, saved: String?): Uri? {
        val savedOk = saved?.takeIf { it.isNotBlank() }
        if (savedOk != null && !savedOk.startsWith("http")) {
            val savedUri = Uri.parse(savedOk)
            // file URIs are checked on disk, and content URIs by trying to open a stream. Any
            // other scheme, including none, counts as missing.
            val stillExists = when (savedUri.scheme) {
                "file" -> savedUri.path?.let { File(it).exists() } ?: false
                "content" -> runCatching { context.contentResolver.openInputStream(savedUri)?.use { true } ?: false }.getOrDefault(false)
                else -> false
            }
            if (stillExists) return savedUri
        }
        remote?.takeIf { it.isNotBlank() }?.let { return Uri.parse(it) }
        return savedOk?.let(Uri::parse)
    }

    /**
     * A null URI or a non-http URI means a local copy is already in use, so nothing is downloaded.
     */
    private fun cacheIfRemote(videoUriStr: String, uri: Uri?, kind: SubtitleKind) {
        val url = uri?.toString() ?: return
        if (url.startsWith("http")) cacheOnlineSubtitle(videoUriStr, url, kind)
    }

    /**
     * Reads the newest history entry as stored, with no network request. It does not reset
     * reanalysis or change the intensive listening flag.
     */
    fun openLastPlayedFromNotification() {
        val video = RecentVideosManager.getRecentVideos(context).firstOrNull() ?: return
        videoUri = Uri.parse(video.uri)
        subtitleUri = video.subtitleUri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        jsonSubtitleUri = video.jsonSubtitleUri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        zhSubtitleUri = video.zhSubtitleUri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        zhJsonSubtitleUri = video.zhJsonSubtitleUri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        currentYoutubeUrl = video.youtubeUrl
        currentVideoId = video.videoId
    }

    /**
     * Clears only video state; the audio player fields are left to closeAudioPlayer.
     */
    fun closePlayer() {
        showIntensiveListening = false
        resetReanalyze()
        videoUri = null; subtitleUri = null; jsonSubtitleUri = null
        zhSubtitleUri = null; zhJsonSubtitleUri = null; currentYoutubeUrl = null
        currentVideoId = null
        isVideoPlaying = false
    }

    /**
     * Clears the shared currentVideoId but leaves currentYoutubeUrl as it is.
     */
    fun closeAudioPlayer() {
        showAudioIntensiveListening = false
        audioUri = null
        audioItem = null
        currentVideoId = null
        resetReanalyze()
    }

    fun toggleIntensiveListening() { showIntensiveListening = !showIntensiveListening }
    /**
     * After closing, the UI is switched to tab 1.
     */
    fun exitIntensiveListening() { closePlayer(); selectedTab = 1 }

    /**
     * The pick is stored in history only while a video is open, keyed by that video's URI.
     */
    fun onLocalSubtitlePicked(uri: Uri) {
        subtitleUri = uri
        videoUri?.let { RecentVideosManager.updateSubtitle(context, it.toString(), uri.toString()); refreshRecentVideos() }
    }

    /**
     * The download runs on the IO dispatcher and overwrites any earlier file for the same video
     * and kind. Any failure yields null, so history keeps its previous URI.
     */
    private fun cacheOnlineSubtitle(videoUriStr: String, remoteSubtitleUrl: String, kind: SubtitleKind) {
        viewModelScope.launch {
            val localUri = withContext(Dispatchers.IO) {
                runCatching {
                    val file = File(context.filesDir, "${kind.filePrefix}${videoUriStr.hashCode()}${kind.fileExt}")
                    URL(remoteSubtitleUrl).openStream().use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                    Uri.fromFile(file).toString()
                }.getOrNull()
            } ?: return@launch
            // The three flags select which field is updated: Chinese SRT, JSON or Chinese JSON.
            // ENGLISH passes all three as false.
            RecentVideosManager.updateSubtitle(
                context, videoUriStr, localUri,
                kind == SubtitleKind.CHINESE, kind == SubtitleKind.JSON, kind == SubtitleKind.ZH_JSON
            )
            refreshRecentVideos()
        }
    }

    private fun resetReanalyze() {
        // Cancelling the job also stops pollChineseSubtitle, because polling runs inside the same
        // job.
        reanalyzeJob?.cancel()
        reanalyzeJob = null
        isReanalyzing = false
    }

    fun reanalyzeCurrentVideo() {
        // toast returns Unit, so this line shows the message and returns.
        val videoId = currentVideoId ?: return toast("当前语料缺少 id，无法提交分析")

        reanalyzeJob = viewModelScope.launch {
            isReanalyzing = true
            try {
                val response = DictionaryService.downloadApi.reanalyzeVideo(ReanalyzeRequest(videoId))
                // Success needs both an HTTP 2xx status and a body whose isSuccess() is true.
                if (response.isSuccessful && response.body()?.isSuccess() == true) {
                    toast("已提交分析，中文字幕下载中…")
                    // Polling suspends inside this job for up to 20 minutes, so isReanalyzing
                    // stays true until the finally block runs after it ends.
                    pollChineseSubtitle(videoId)
                    return@launch
                }

                // Reading the error body is blocking I/O, so it runs on the IO dispatcher.
                val rawErrorBody = withContext(Dispatchers.IO) {
                    response.errorBody()?.string()
                }
                val parsedError = parseReanalyzeError(rawErrorBody)
                // Both header spellings are tried, and the x- form takes precedence.
                val requestId = response.headers()["x-request-id"] ?: response.headers()["request-id"]
                val traceId = response.headers()["x-trace-id"] ?: response.headers()["trace-id"]
                logReanalyzeFailure(
                    statusCode = response.code(),
                    errorCode = parsedError.errorCode,
                    requestId = requestId,
                    traceId = traceId,
                    rawErrorBody = rawErrorBody
                )
                // When the server sent no id, the current time in milliseconds is shown so the
                // user still gets a reference.
                val incidentId = requestId ?: traceId ?: System.currentTimeMillis().toString()
                val userMessage = parsedError.message
                    ?: "请求失败，请稍后重试（错误编号: $incidentId）"
                toast(userMessage)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                toast("请求出错: ${e.message}")
            } finally {
                isReanalyzing = false
            }
        }
    }

    private fun parseReanalyzeError(errorBody: String?): ParsedReanalyzeError {
        val body = errorBody?.trim().orEmpty()
        // A null or blank body gives both fields null; a body that is not valid JSON ends the same
        // way through the failed parse.
        if (body.isEmpty()) return ParsedReanalyzeError(null, null)
        val parsed = runCatching { JSONTokener(body).nextValue() }.getOrNull()
        return extractReanalyzeError(parsed)
    }

    private fun extractReanalyzeError(value: Any?): ParsedReanalyzeError {
        return when (value) {
            is JSONObject -> {
                // optString returns an empty string for a missing key, so a blank "message" falls
                // through to "detail".
                val message = value.optString("message").takeIf { it.isNotBlank() }
                    ?: extractDetailMessage(value.opt("detail"))
                // error_code can be of any JSON type and is turned into text; for example, 42
                // becomes "42".
                val errorCode = value.opt("error_code")?.toString()?.takeIf { it.isNotBlank() }
                ParsedReanalyzeError(message = message, errorCode = errorCode)
            }
            is String -> {
                // A body that is a JSON string is parsed once more, so an object encoded inside a
                // string is still read. Plain text parses to a new but equal string, which ends it.
                val nested = runCatching { JSONTokener(value).nextValue() }.getOrNull()
                if (nested == value) ParsedReanalyzeError(null, null) else extractReanalyzeError(nested)
            }
            else -> ParsedReanalyzeError(null, null)
        }
    }

    /**
     * A string detail is used as it is. An object detail supplies its "message" first and then its
     * own "detail". Arrays and other types give null.
     */
    private fun extractDetailMessage(detail: Any?): String? {
        return when (detail) {
            is String -> detail.takeIf { it.isNotBlank() }
            is JSONObject -> detail.optString("message")
                .takeIf { it.isNotBlank() }
                ?: detail.optString("detail").takeIf { it.isNotBlank() }
            else -> null
        }
    }

    private fun logReanalyzeFailure(
        statusCode: Int,
        errorCode: String?,
        requestId: String?,
        traceId: String?,
        rawErrorBody: String?
    ) {
        // Example output: method=POST path=/task/reanalyze status=500 error_code=- requestId=abc
        // traceId=-.
        val summary = buildString {
            append("method=POST ")
            append("path=/task/reanalyze ")
            append("status=").append(statusCode).append(' ')
            append("error_code=").append(errorCode ?: "-").append(' ')
            append("requestId=").append(requestId ?: "-").append(' ')
            append("traceId=").append(traceId ?: "-")
        }

        // The raw body is logged only in debug builds, cut to its first 4096 characters.
        if (BuildConfig.DEBUG) {
            val rawBody = rawErrorBody.orEmpty().take(4096)
            Log.e(REANALYZE_ERROR_TAG, "$summary raw=$rawBody")
        } else {
            Log.e(REANALYZE_ERROR_TAG, summary)
        }
    }

    // 每 2 分钟查询一次，最多 10 次
    private suspend fun pollChineseSubtitle(videoId: Int) {
        repeat(10) {
            // The wait comes before each check, so the first check happens two minutes after
            // submitting, and the last one twenty minutes after.
            delay(120_000)
            val item = runCatching {
                withContext(Dispatchers.IO) { DictionaryService.api.getVideoDetail(videoId) }
            }.getOrNull() ?: return@repeat
            val zhJsonUrl = item.zhJsonSubtitleUrl?.takeIf { it.isNotBlank() } ?: return@repeat
            // If no player is open, polling stops silently, without the timeout toast.
            val currentVideoUri = videoUri?.toString() ?: audioUri?.toString() ?: return
            // The cache is keyed by whichever media is open now, video first, then audio.
            cacheOnlineSubtitle(currentVideoUri, zhJsonUrl, SubtitleKind.ZH_JSON)
            // The open player reads these, so the ready subtitle shows without reopening.
            if (videoUri != null) zhJsonSubtitleUri = Uri.parse(zhJsonUrl)
            else audioItem = audioItem?.copy(zhJsonSubtitleUrl = zhJsonUrl)
            toast("中文字幕已就绪")
            // Returning here skips the timeout message below.
            return
        }
        toast("中文字幕分析时间较长，请稍后重进页面查看")
    }

    // ---------------------------------------------------------------
    //  设置相关方法
    // ---------------------------------------------------------------

    fun setWatermark(enabled: Boolean) {
        showWatermark = enabled
        // The state and the stored preference are updated together, so the setting survives a
        // restart.
        prefs.edit { putBoolean("show_watermark", enabled) }
    }

    fun clearCache() {
        // The flag stops a second tap from starting a parallel clearing run.
        if (isClearingCache) return
        isClearingCache = true

        viewModelScope.launch(Dispatchers.IO) {
            try {
                var totalSize = VideoCacheManager.clearCache(context)
                // Every cached subtitle file starts with its SubtitleKind's prefix.
                val subtitlePrefixes = SubtitleKind.entries.map { it.filePrefix }
                // Subtitle files are counted and deleted by name prefix, alongside the size
                // reported by VideoCacheManager.
                context.filesDir.listFiles()?.forEach { file ->
                    if (subtitlePrefixes.any { file.name.startsWith(it) }) {
                        totalSize += file.length()
                        file.delete()
                    }
                }
                // Integer division rounds down, so 1.5 MiB is reported as 1MB.
                val mb = totalSize / (1024 * 1024)
                // Toasts are shown on the main thread, because this coroutine runs on IO.
                withContext(Dispatchers.Main) { toast("已清理缓存 ${mb}MB") }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { toast("清理缓存失败: ${e.message}") }
            } finally {
                isClearingCache = false
            }
        }
    }

    fun triggerUpdateCheck(isManual: Boolean) {
        viewModelScope.launch {
            // A failed check is reported only to a manual one; automatic failures stay silent.
            val latest = runCatching { DictionaryService.api.checkUpdate("laoxueng", versionCode, "release") }
                .getOrElse { if (isManual) toast("检查更新失败: ${it.message}"); return@launch }
            // An update is offered only when code is 0 and hasUpdate is true.
            if (latest.code == 0 && latest.data.hasUpdate) {
                // Automatic checks show the dialog at most once per calendar day; manual checks
                // always show it.
                if (isManual || shouldShowPrompt()) updateInfo = latest.data
            } else if (isManual) {
                // A code other than 0 from a manual check shows the server's message.
                toast(if (latest.code == 0) "当前已是最新版本" else "检查更新失败: ${latest.message}")
            }
        }
    }

    fun dismissUpdateDialog() {
        updateInfo = null
        // Storing today's date stops automatic prompts until the next day.
        markPromptShown()
    }

    /**
     * Unlike dismissUpdateDialog, no date is stored, so an automatic prompt can return the same
     * day.
     */
    fun clearUpdateDialog() { updateInfo = null }

    // --- 额外的私有工具 ---
    private fun shouldShowPrompt(): Boolean {
        // With no date stored, the prompt is allowed.
        val lastDate = prefs.getString("last_update_prompt_date", "")
        return lastDate != today()
    }

    private fun markPromptShown() {
        prefs.edit { putString("last_update_prompt_date", today()) }
    }

    /**
     * Dates are compared by calendar day in the device's default time zone.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /**
     * Called from coroutines on the main thread; clearCache switches to Main before calling it.
     */
    internal fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
