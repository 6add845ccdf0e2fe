/*
 * Tests the 精听 page: the sentence list and navigation, word and phrase lookups, the saved sentence
 * index, playback of one sentence's window, and the three-step loop. ExoPlayer runs on its own
 * thread while the page polls on the Compose clock. So stepUntil moves Robolectric's clock, the
 * player's loopers and the Compose clock forward together. ClockedAudioTrack makes audio play out
 * in that clock instead of all at once. tapWord taps a word through the box of a glyph measured in
 * the sentence's text layout.
 */
package com.jalnono.laoxueng.listening

import android.media.AudioTrack
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import com.jalnono.laoxueng.DictionaryService
import com.jalnono.laoxueng.MainActivity
import com.jalnono.laoxueng.MainViewModel
import com.jalnono.laoxueng.PlaybackServiceRule
import com.jalnono.laoxueng.StubServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
// Native graphics for real glyph widths (word taps); a common phone size leaves the sentence room.
// ExoPlayer's clock reads System.nanoTime, which Robolectric fakes only in instrumented packages.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = [ClockedAudioTrack::class], instrumentedPackages = ["androidx.media3.common.util"])
class IntensiveListeningPageTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val playback = PlaybackServiceRule()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun openIntensive(videoId: Int) {
        // Fetches the detail from the stub, then opens the video directly in intensive mode on the
        // UI thread.
        val item = runBlocking { DictionaryService.api.getVideoDetail(videoId) }
        compose.runOnUiThread {
            viewModel.openOnlineVideo(Uri.parse(item.videoUrl), item.subtitleUrl?.let(Uri::parse), item, openIntensive = true)
        }
    }

    // Each poll moves the shadow clock on, which the player's own thread runs by.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun waitForText(text: String) = waitFor {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // The page polls the player in compose's clock and the player runs in Robolectric's, so both move
    // together, and the player's own thread catches up before the page looks again.
    private fun stepUntil(condition: () -> Boolean) {
        // autoAdvance is off while stepping, so the Compose clock moves only by the explicit 50 ms
        // steps that match the 50 ms given to the looper. It is turned back on at the end.
        compose.mainClock.autoAdvance = false
        val end = System.currentTimeMillis() + 20_000
        do {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // Waits until every looper other than the main one, the player's among them, has
            // drained. The 20 s wall-clock limit fails the test instead of letting it hang.
            while (!ShadowLooper.getAllLoopers().all { it == Looper.getMainLooper() || shadowOf(it).isIdle }) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(1)
            }
            // Idles the main looper again, so replies posted from the player thread are handled
            // before the frame is advanced.
            ShadowLooper.idleMainLooper()
            compose.mainClock.advanceTimeBy(50, ignoreFrameDuration = true)
        } while (!condition())
        compose.mainClock.autoAdvance = true
    }

    // Chooses a sentence in the list with its subtitle shown; gives the words lit and the times shown
    // until the position has stood still for a second.
    private fun choose(item: String, sentence: String): Pair<List<String>, List<String>> {
        compose.onNodeWithText("句子列表").performClick()
        compose.onNodeWithText(item).performClick()
        compose.onNodeWithText("看字幕").performClick()
        val words = mutableListOf<String>()
        val times = mutableListOf<String>()
        var still = 0
        stepUntil {
            // The first text value is an AnnotatedString whose span styles carry the highlight.
            val text = compose.onNodeWithText(sentence, useUnmergedTree = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first()
            // Lit words are the spans with an IntensiveGold background, and several lit spans are
            // joined with a space, which is how a phrase reads as "wake up".
            val word = text.spanStyles.filter { it.item.background == IntensiveGold }
                .joinToString(" ") { text.substring(it.start, it.end) }
            // A word is recorded only when it changes, so the list holds the order of highlights,
            // not every frame.
            if (word.isNotEmpty() && word != words.lastOrNull()) words += word
            // The time label reads like "00:04 / 00:07", and the part before the first space is
            // the current time.
            val time = compose.onNodeWithText(" / 00:07", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text.substringBefore(" ")
            // still counts repeated readings of the same time, and each new time is recorded. The
            // loop ends after more than 20 unchanged steps of 50 ms each, that is 21 × 50 = 1,050
            // ms.
            still = if (time == times.lastOrNull()) still + 1 else 0
            if (still == 0) times += time
            still > 20
        }
        return words to times
    }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tapWord(sentence: String, word: String) = compose.tapWord(sentence, word)

    @Test
    fun jsonVideoListsItsSentencesAndAWordTapShowsItsMeaning() {
        openIntensive(1)
        waitForText("第 1 / 3 句")
        compose.onNodeWithText("句子列表").performClick()
        // The list numbers sentences from 1 and shows each one in full.
        compose.onNodeWithText("1. I drink a cup of coffee every morning.").assertExists()
        compose.onNodeWithText("3. Then I walk to work.").performClick()
        waitForText("第 3 / 3 句")

        // onLast is used because more than one node carries 上一句.
        compose.onAllNodesWithText("上一句").onLast().performClick()
        compose.onNodeWithText("第 2 / 3 句").assertExists()
        compose.onNodeWithText("看字幕").performClick()
        // "wake" belongs to the JSON phrase "wake up", so the phrase is looked up.
        tapWord("It helps me wake up quickly.", "wake")
        waitForText("phr. 醒来")
        compose.onNodeWithContentDescription("关闭").performClick()

        // 泛听 leaves intensive mode but keeps the video open.
        compose.onNodeWithText("泛听").performClick()
        compose.waitForIdle()
        check(!viewModel.showIntensiveListening && viewModel.videoUri != null)
    }

    // "a cup of" has a phrase index but no phrase text; the ordinary words after it stay words.
    @Test
    fun aWordAfterAPhraseWithoutTextIsLookedUpAlone() {
        val json = File("src/test/resources/subs/phrase-without-text.en.json").copyTo(File(compose.activity.filesDir, "phrase.json"), true)
        val item = runBlocking { DictionaryService.api.getVideoDetail(1) }.copy(jsonSubtitleUrl = Uri.fromFile(json).toString())
        // The SRT address is null, so only the copied JSON supplies the sentences, here a single
        // one.
        compose.runOnUiThread { viewModel.openOnlineVideo(Uri.parse(item.videoUrl), null, item, openIntensive = true) }
        waitForText("第 1 / 1 句")
        compose.onNodeWithText("看字幕").performClick()
        tapWord("I drink a cup of coffee every morning.", "coffee")
        waitForText("n. 咖啡")
    }

    @Test
    fun srtOnlyVideoListsItsSrtSentences() {
        openIntensive(3)
        waitForText("第 1 / 3 句")
        compose.onNodeWithText("看字幕").performClick()
        tapWord("The train to London leaves at nine.", "train")
        waitForText("n. 火车")
    }

    @Test
    fun sentenceIndexSurvivesReopening() {
        openIntensive(2)
        waitForText("第 1 / 3 句")
        compose.onAllNodesWithText("下一句").onLast().performClick()
        compose.onNodeWithText("第 2 / 3 句").assertExists()
        // Leaving and reopening the same video must land on the sentence last shown, not the
        // first.
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("视频库")
        openIntensive(2)
        waitForText("第 2 / 3 句")
    }

    @Test
    fun choosingASentencePlaysJustItsWindow() {
        openIntensive(1)
        waitForText("第 1 / 3 句")
        // Sentence 3 lies in the clip's last seconds. Its five words light in order and the clock
        // runs from 00:04 to 00:06 and then stands still, so playback stays inside the window.
        val (words3, times3) = choose("3. Then I walk to work.", "Then I walk to work.")
        assertEquals(listOf("Then", "I", "walk", "to", "work."), words3)
        assertEquals(listOf("00:04", "00:05", "00:06"), times3)
        // Back to an earlier sentence, so the player has to seek.
        val (words2, times2) = choose("2. It helps me wake up quickly.", "It helps me wake up quickly.")
        // "wake up" lights as one span because it is a JSON phrase. Sentence 2's window shows
        // 00:02 to 00:04, with whole seconds overlapping sentence 3's start.
        assertEquals(listOf("It", "helps", "me", "wake up", "quickly."), words2)
        assertEquals(listOf("00:02", "00:03", "00:04"), times2)
    }

    @Test
    fun threeStepLoopRunsItsStagesThenAutoNextAndCourseComplete() {
        openIntensive(1)
        waitForText("第 1 / 3 句")
        compose.onNodeWithText("句子列表").performClick()
        compose.onNodeWithText("2. It helps me wake up quickly.").performClick()
        // The only toggleable node is switched before 三步 is chosen, and the loop then moves on
        // from sentence 2 to 3 by itself.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("三步").performClick()
        for (sentence in listOf("第 2 / 3 句", "第 3 / 3 句")) {
            // In every stage except 2/3 看字幕, the 盲听中 marker must show.
            for (stage in listOf("1/3 盲听", "2/3 看字幕", "3/3 再盲听")) {
                stepUntil { has(sentence) && has(stage) }
                assertEquals(stage != "2/3 看字幕", has("盲听中"))
            }
        }
        // After the last stage of sentence 3, the first toast to appear must be the
        // course-complete one.
        stepUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("恭喜，本课精听完成", ShadowToast.getTextOfLatestToast())
    }
}

// Robolectric's AudioTrack takes every byte at once, so the player's position would leap to the end of
// what it wrote; this one plays out in Robolectric's clock.
@Implements(AudioTrack::class)
internal class ClockedAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow is attached to, read for its play state and sample rate.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Milliseconds of playing time counted so far, counted only while the track reports playing.
     */
    private var playedMs = 0L
    private var lastMs = 0L

    @Implementation
    override fun play() {
        super.play()
        // Resets the reference time on play, so time spent before play is never counted.
        lastMs = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // Adds the clock time since the last call only while playing, and always moves the
        // reference on.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastMs
        lastMs = now
        // The frames played are capped by the frames written. At 4,000 Hz, 1,500 ms gives 6,000
        // frames, but if only 4,000 were written the head reports 4,000.
        return minOf(super.getPlaybackHeadPosition().toLong(), playedMs * track.sampleRate / 1000).toInt()
    }
}

// Taps a word of a shown sentence (native graphics give real glyph widths); VideoPlayerTest uses it too.
internal fun SemanticsNodeInteractionsProvider.tapWord(sentence: String, word: String) {
    // The unmerged tree finds the sentence's own text node, whose layout gives the glyph
    // positions.
    val node = onNodeWithText(sentence, useUnmergedTree = true)
    val layouts = mutableListOf<TextLayoutResult>()
    node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
    // indexOf finds the word's first occurrence, and the box of the character after its first
    // letter lies inside the word, not on its edge.
    val box = layouts.first().getBoundingBox(sentence.indexOf(word) + 1)
    node.performTouchInput { click(box.center) }
}
