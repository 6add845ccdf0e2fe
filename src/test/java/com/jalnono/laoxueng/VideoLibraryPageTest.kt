/*
 * Exercises the video library tab against the stub's catalogue: level chips, the 仅音频 and 仅精听
 * switches, paging on scroll, and the 最近观看 list that records each opened video with its mode.
 * PlaybackServiceRule runs before the activity so that opening a video can bind a player. The
 * helpers wait up to five seconds with the main looper idled. click taps the first node with a
 * given text, since a label may appear more than once.
 */
package com.jalnono.laoxueng

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class VideoLibraryPageTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val playback = PlaybackServiceRule()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // A check of view-model state or toasts alone runs nothing queued on the main looper, so each
    // check lets it idle first.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 5_000) { compose.waitForIdle(); condition() }
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    // No stub video is at C2, so its chip shows the levels are in; before that a row's "B1" comes first.
    private fun openLibrary() {
        click("视频库")
        waitFor { shown("Morning Coffee") && shown("C2") }
    }

    @Test
    fun listsFiltersByLevelAndAppendsTheNextPage() {
        openLibrary()
        // B1 hides Morning Coffee and brings in a B1 video, so the list is reloaded for the chosen
        // level.
        click("B1")
        waitFor { !shown("Morning Coffee") && shown("At the Train Station") }
        click("全部")
        waitFor { shown("Morning Coffee") }
        // A page holds five videos; the last one comes only with page 2, once the end is in view.
        waitFor {
            // Each try swipes the scrollable list up once, and the loop keeps swiping until the
            // video that arrives only with page 2 is shown or five seconds pass.
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            shown("The Night Market")
        }
    }

    // Tall enough for a whole page, so a row that is not shown is not there at all.
    @Config(qualifiers = "h1000dp")
    @Test
    fun levelAndBothSwitchesCombine() {
        openLibrary()
        click("B1")
        waitFor { !shown("Morning Coffee") && shown("A Rainy Weekend") }
        // The level stays while the switches change: B1 with audio is 3 and 5, with JSON subtitles too only 5.
        click("仅音频")
        waitFor { !shown("A Rainy Weekend") && shown("At the Train Station") }
        click("仅精听")
        waitFor { !shown("At the Train Station") && shown("Cooking Dinner") }
        // 全部 drops the level but keeps both switches: 1, 2, 5 and 7, not 3.
        click("全部")
        waitFor { shown("Morning Coffee") && !shown("At the Train Station") }
    }

    @Config(qualifiers = "h1000dp")
    @Test
    fun openedVideosReopenFromRecentInTheirModeAndClear() {
        // Taken from the activity's ViewModelProvider, this is the instance the screen uses, so
        // its player flags and recent list can be checked directly.
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        click("视频库")
        waitFor { shown("A Walk in the Park") }
        // The match is narrowed to the 精听 button inside the Morning Coffee row, since other rows
        // carry the same button.
        compose.onNode(hasText("精听") and hasAnyAncestor(hasText("Morning Coffee"))).performClick()
        waitFor { vm.videoUri != null && vm.showIntensiveListening }
        // runOnIdle calls closePlayer on the main thread once pending work is done, which brings
        // the library back.
        compose.runOnIdle { vm.closePlayer() }
        waitFor { shown("A Walk in the Park") }
        // 音频精听 opens the audio player in intensive mode rather than the video player.
        compose.onNode(hasText("音频精听") and hasAnyAncestor(hasText("A Walk in the Park"))).performClick()
        waitFor { vm.audioUri != null && vm.showAudioIntensiveListening }
        compose.runOnIdle { vm.closeAudioPlayer() }

        // Newest first, above the library: the walk (audio, intensive), then the coffee (video, intensive).
        waitFor { shown("最近观看") && shown("音频 · 精听") }
        // onFirst picks the 最近观看 entry, so the reopen comes from the recent list and not the
        // library row.
        compose.onAllNodesWithText("Morning Coffee").onFirst().performClick()
        waitFor { vm.videoUri != null }
        // The reopened URI ends in the video file and the intensive flag is set again, so the
        // entry stored both the media and the mode.
        assertTrue(vm.videoUri.toString().endsWith("media/v1.wav"))
        assertTrue(vm.showIntensiveListening)
        compose.runOnIdle { vm.closePlayer() }
        click("A Walk in the Park")
        waitFor { vm.audioUri != null }
        assertTrue(vm.audioUri.toString().endsWith("audio/v2.wav"))
        assertTrue(vm.showAudioIntensiveListening)
        compose.runOnIdle { vm.closeAudioPlayer() }

        // 清空 empties the list; the section disappears and the view model's list is empty.
        click("清空")
        waitFor { !shown("最近观看") }
        assertEquals(emptyList<RecentVideo>(), vm.recentVideos)
    }
}
