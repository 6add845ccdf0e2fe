/*
 * Tests the player screen end to end. Videos and audio are opened directly through MainViewModel,
 * using details fetched from the stub. The tests then drive the real PlaybackService's session
 * player, the subtitle overlay, word lookups, saved positions, subtitle sources and the Chinese
 * subtitle request. Because the test thread is the main thread, every wait idles the main looper
 * before checking. The stub's clips end almost at once, so holdAt pauses and seeks the session's
 * player to keep a cue on screen before anything is read.
 */
package com.jalnono.laoxueng

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalnono.laoxueng.listening.tapWord
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val playback = PlaybackServiceRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, because the rule fills playback.service only in before.
     */
    private val service get() = playback.service

    /**
     * Looked up on each use, so it follows whichever activity the compose rule currently holds.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    /**
     * single() throws unless the service holds exactly one session, so callers first wait for a
     * session to exist.
     */
    private val player: Player get() = service.get().sessions.single().player

    /**
     * By default the video's detail is fetched from the stub synchronously, and callers may pass a
     * changed copy instead. openOnlineVideo runs on the UI thread, and its false argument leaves
     * intensive mode off.
     */
    private fun openVideo(id: Int, item: VideoItem = runBlocking { DictionaryService.api.getVideoDetail(id) }): VideoItem {
        compose.runOnUiThread { viewModel.openOnlineVideo(Uri.parse(item.videoUrl), item.subtitleUrl?.let(Uri::parse), item, false) }
        return item
    }

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    // The test runs on the main thread, so replies posted to it run only when its looper is idled.
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    private fun waitForText(text: String) = until { shows(text) }

    // The stub's short WAVs play through at once under Robolectric, so the tests hold the
    // session's player still at a position, as a notification's controls could.
    private fun holdAt(ms: Long) {
        // Waits for a session and a known duration before pausing and seeking.
        until { service.get().sessions.isNotEmpty() && player.duration > 0 }
        player.pause()
        player.seekTo(ms)
    }

    // Chinese is offered only once its cues have loaded in the background, so tap through the
    // modes (English, Chinese, off) until the cue shows, as a person would.
    // The switch shows with the controls, which come back once the held player reports its pause.
    private fun switchToChinese(cue: String) = until {
        // The switch is found by either label it shows while Chinese is not current, and each pass
        // taps it at most once.
        val switch = compose.onAllNodes(hasText("英文字幕") or hasText("字幕关闭"))
        if (!shows(cue) && switch.fetchSemanticsNodes().isNotEmpty()) switch.onFirst().performClick()
        shows(cue)
    }

    @Test
    fun videoShowsTheCurrentCueThenTheChineseOne() {
        openVideo(1)
        holdAt(1_000)
        waitForText("I drink a cup of coffee every morning.")
        switchToChinese("我每天早上喝一杯咖啡。")
    }

    // Text is measured only with native graphics, and the tap must land on the word.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun tappingAWordShowsItsMeaningAndTheAiContext() {
        openVideo(1)
        holdAt(1_000)
        val sentence = "I drink a cup of coffee every morning."
        waitForText(sentence)
        compose.tapWord(sentence, "coffee")
        waitForText("n. 咖啡")
        compose.onNodeWithText("🔍 AI 语境释义").performClick()
        waitForText("词性：名词")
        waitForText("在“I drink a cup of coffee every morning.”中，“coffee”作名词")

        // espeak-ng speaks at 22050 Hz, the held video's audio is at 4000 Hz. The pronunciation's own
        // player runs by Robolectric's clock, so each look moves it on.
        var spoken = false
        ShadowAudioTrack.addAudioDataListener { _, _, format -> if (format.sampleRate == 22_050) spoken = true }
        compose.onNodeWithContentDescription("发音").performClick()
        // Each poll moves Robolectric's clock on by 20 ms, so the pronunciation player keeps
        // writing audio until a 22,050 Hz write is seen.
        until { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); spoken }
        // The stub records each word it is asked to speak, so exactly one request, for coffee, is
        // expected.
        assertEquals(listOf("coffee"), stub.server.spokenWords)
    }

    // "a cup of" has a phrase index but no phrase text; the ordinary words after it stay words.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun aWordAfterAPhraseWithoutTextIsLookedUpAlone() {
        // copyTo with overwrite set replaces any copy left by an earlier test. The file URI then
        // replaces the stub's JSON subtitle address in the detail.
        val json = File("src/test/resources/subs/phrase-without-text.en.json").copyTo(File(app.filesDir, "phrase.json"), true)
        openVideo(1, runBlocking { DictionaryService.api.getVideoDetail(1) }.copy(jsonSubtitleUrl = Uri.fromFile(json).toString()))
        holdAt(1_000)
        val sentence = "I drink a cup of coffee every morning."
        waitForText(sentence)
        compose.tapWord(sentence, "coffee")
        waitForText("n. 咖啡")
    }

    @Test
    fun positionIsSavedToTheRecentEntryAndRestored() {
        val item = openVideo(3)
        // Positions within 5 s of the end count as finished and are saved as 0.
        holdAt(1_500)
        // 1,500 ms shows as whole seconds, 0:01, of a 7 s clip. Since 1.5 s is before the 2 s
        // point where the last five seconds begin, it is saved as is rather than as 0.
        until { shows("0:01 / 0:07") }
        // The position is checked after leaving the player with 返回.
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("视频库")
        assertEquals(1_500L, RecentVideosManager.getPlaybackPosition(app, item.videoUrl))

        var startedAt = -1L
        // Records the position at the moment the reopened item becomes current, which shows where
        // playback was restored to rather than where it moved afterwards.
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (mediaItem != null) startedAt = player.currentPosition
            }
        })
        openVideo(3)
        until { startedAt >= 0 }
        assertEquals(1_500L, startedAt)
    }

    // Another video is opened in the open player, held, and the app goes to the background.
    @Test
    fun switchedVideoKeepsEachPositionUnderItsOwnVideo() {
        val first = openVideo(3)
        holdAt(1_500)
        until { shows("0:01 / 0:07") }
        val second = openVideo(1)
        // Waiting for the session to reach v1 before holding it makes the held position belong to
        // the second video.
        until { player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("media/v1.wav") }
        holdAt(1_200)
        // The slider's progress value of 1,200 shows the page has taken the new position before
        // the app goes to the background.
        until { compose.onAllNodes(SemanticsMatcher("slider at 1200") {
            it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current == 1_200f
        }).fetchSemanticsNodes().isNotEmpty() }
        // Moving to CREATED stops the activity, and both positions are checked only after that.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(1_500L, RecentVideosManager.getPlaybackPosition(app, first.videoUrl))
        assertEquals(1_200L, RecentVideosManager.getPlaybackPosition(app, second.videoUrl))
    }

    // The SRT-only video's cached subtitle is cleared, then it is reopened from 最近观看 after another one.
    @Test
    fun videoReopenedFromRecentAfterAClearShowsItsCueAndIsWhatTheNotificationReopens() {
        openVideo(3)
        // The recent entry's subtitle becomes a file: URI once the SRT is cached locally, and the
        // cache clear below removes that file.
        until { viewModel.recentVideos.firstOrNull()?.subtitleUri?.startsWith("file:") == true }
        openVideo(1)
        // Opening video 1 after video 3 makes it the newest entry, so video 3 is reopened from
        // lower in the list.
        compose.runOnUiThread { viewModel.closePlayer() }
        compose.onAllNodesWithText("设置").onFirst().performClick()
        compose.onNodeWithText("清理缓存").performClick()
        until { ShadowToast.getTextOfLatestToast()?.startsWith("已清理缓存") == true }
        compose.onAllNodesWithText("视频库").onFirst().performClick()
        // The session must switch to v3, and the cue must still show although the cached subtitle
        // file was cleared.
        compose.onAllNodesWithText("At the Train Station").onFirst().performClick()
        until { service.get().sessions.isNotEmpty() &&
            player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("media/v3.wav")
        }
        holdAt(1_000)
        waitForText("The train to London leaves at nine.")

        // The session's activity PendingIntent is what a notification tap sends. Its saved intent
        // relaunches MainActivity, which must come up on video 3.
        val intent = shadowOf(service.get().sessions.single().sessionActivity).savedIntent
        compose.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            scenario.onActivity {
                val reopened = ViewModelProvider(it)[MainViewModel::class.java].videoUri.toString()
                // The reopened URI is the stub's file address, not a local cached copy.
                assertEquals(stub.server.baseUrl + "files/media/v3.wav", reopened)
            }
        }
    }

    @Test
    fun audioPageShowsItsTitle() {
        val item = runBlocking { DictionaryService.api.getVideoDetail(1) }
        // openOnlineAudio takes the audio URL, and both the English and the Chinese titles must
        // show.
        compose.runOnUiThread { viewModel.openOnlineAudio(Uri.parse(item.audioUrl), item, false) }
        waitForText("Morning Coffee")
        waitForText("早晨的咖啡")
    }

    @Test
    fun chineseSubtitleRequestPollsUntilTheSubtitleIsThere() {
        openVideo(7)
        // The stub first acknowledges the request, which the first toast shows.
        compose.onNodeWithText("下载中文字幕").performClick()
        until { ShadowToast.getTextOfLatestToast() == "已提交分析，中文字幕下载中…" }
        // The poll waits two minutes before asking for the video again.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        // After the two-minute step, the poll finds the subtitle. The button then goes away and
        // Chinese becomes selectable.
        until { ShadowToast.getTextOfLatestToast() == "中文字幕已就绪" }
        until { !shows("下载中文字幕") }
        holdAt(1_000)
        switchToChinese("夜市在日落后开张。")
    }

    @Test
    fun pickedLocalSubtitleReplacesTheEnglishOne() {
        openVideo(3)
        holdAt(1_000)
        waitForText("The train to London leaves at nine.")
        // A single SRT cue covers 0 to 7 s, so it shows at the held position of 1 s.
        val file = File(app.filesDir, "mine.srt").apply { writeText("1\n00:00:00,000 --> 00:00:07,000\nMy own words here.\n") }
        compose.onNodeWithText("本地字幕").performClick()
        val activity = shadowOf(compose.activity)
        // The page asks for a file with ACTION_OPEN_DOCUMENT, and the shadow hands back the file
        // URI as the picker's result.
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitForText("My own words here.")
        // The English cue must be gone, not merely joined by the new one.
        assertEquals(false, shows("The train to London"))
    }

    @Test
    fun chineseSubtitleRequestForAnUnknownVideoShowsTheServersMessage() {
        // The stub answers 404 with the message inside a "detail" object.
        openVideo(2, runBlocking { DictionaryService.api.getVideoDetail(2) }.copy(id = 99))
        compose.onNodeWithText("下载中文字幕").performClick()
        // The toast carries the server's message for id 99, and the button comes back so the
        // request can be tried again.
        until { ShadowToast.getTextOfLatestToast() == "视频不存在（video_id=99）" }
        until { shows("下载中文字幕") }
    }
}
