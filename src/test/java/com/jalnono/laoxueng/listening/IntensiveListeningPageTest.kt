package com.jalnono.laoxueng.listening

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Under Robolectric the page's ExoPlayer plays the stub's WAV files at once (the shadow AudioTrack
// takes every byte), so these tests wait for where the page ends up, not for times in between.
@RunWith(RobolectricTestRunner::class)
// Native graphics for real glyph widths (word taps); a common phone size leaves the sentence room.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class IntensiveListeningPageTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val playback = PlaybackServiceRule()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun openIntensive(videoId: Int) {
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

    private fun tapWord(sentence: String, word: String) {
        val node = compose.onNodeWithText(sentence, useUnmergedTree = true)
        val layouts = mutableListOf<TextLayoutResult>()
        node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val box = layouts.first().getBoundingBox(sentence.indexOf(word) + 1)
        node.performTouchInput { click(box.center) }
    }

    @Test
    fun jsonVideoListsItsSentencesAndAWordTapShowsItsMeaning() {
        openIntensive(1)
        waitForText("第 1 / 3 句")
        compose.onNodeWithText("句子列表").performClick()
        compose.onNodeWithText("1. I drink a cup of coffee every morning.").assertExists()
        compose.onNodeWithText("3. Then I walk to work.").performClick()
        waitForText("第 3 / 3 句")

        compose.onAllNodesWithText("上一句").onLast().performClick()
        compose.onNodeWithText("第 2 / 3 句").assertExists()
        compose.onNodeWithText("看字幕").performClick()
        // "wake" belongs to the JSON phrase "wake up", so the phrase is looked up.
        tapWord("It helps me wake up quickly.", "wake")
        waitForText("phr. 醒来")
        compose.onNodeWithContentDescription("关闭").performClick()

        compose.onNodeWithText("泛听").performClick()
        compose.waitForIdle()
        check(!viewModel.showIntensiveListening && viewModel.videoUri != null)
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
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("视频库")
        openIntensive(2)
        waitForText("第 2 / 3 句")
    }
}
