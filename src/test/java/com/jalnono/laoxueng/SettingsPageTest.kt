/*
 * Drives the settings tab and the start-up update prompt through MainActivity, with the stub
 * offering a newer version that is not pre-dismissed. The tests cover four things: clearing the
 * cache removes only the cached subtitle files; the watermark setting outlasts a restart; 立即更新
 * opens the APK address without counting as a dismissal; 稍后 quiets only the automatic check, and
 * only on the day it was stored. shown and waitFor poll the semantics tree after idling the main
 * looper, with a five-second limit.
 */
package com.jalnono.laoxueng

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    @get:Rule(order = 0)
    val stub = StubServerRule(updatePrompt = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The prompt carries the version the stub offers.
     */
    private val prompt = "发现新版本 9.9.0"
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // A check of view-model state or toasts alone runs nothing queued on the main looper, so each
    // check lets it idle first.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 5_000) { compose.waitForIdle(); condition() }

    @Test
    fun clearCacheRemovesCachedSubtitlesAndWatermarkSurvivesRestart() {
        val dir = compose.activity.filesDir
        // These names cover the SRT and JSON cache files of video 1 and their zh_ variants.
        // notes.txt checks that other files in filesDir are left alone.
        val cached = listOf("sub_1.srt", "zh_sub_1.srt", "json_sub_1.json", "zh_json_sub_1.json").map { File(dir, it) }
        cached.forEach { it.writeText("1") }
        val other = File(dir, "notes.txt").apply { writeText("keep") }
        // The update prompt at start covers the tabs until it is answered.
        waitFor { shown(prompt) }
        compose.onNodeWithText("稍后").performClick()
        compose.onAllNodesWithText("设置").onFirst().performClick()
        // The switch is tapped before the cache clear, so the check after the restart covers both
        // that the setting was stored and that clearing left it.
        compose.onNodeWithText("显示水印").performClick()
        compose.onNodeWithText("清理缓存").performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("已清理缓存") == true }
        assertTrue(cached.none { it.exists() })
        assertTrue(other.exists())

        // Closing this scenario and launching a fresh one builds a new view model, so
        // showWatermark can be true only if it was stored.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertTrue(ViewModelProvider(it)[MainViewModel::class.java].showWatermark) }
        }
    }

    @Test
    fun updateOpensTheApkAndAsksAgainAtTheNextStart() {
        waitFor { shown(prompt) }
        compose.onNodeWithText("立即更新").performClick()
        // The APK address is built from the stub's base URL, which StubServerRule also sets as the
        // download base.
        assertEquals(stub.server.baseUrl + "files/app/latest.apk", shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.onNodeWithText(prompt).assertDoesNotExist()
        // Updating is no dismissal, so the automatic check of a new screen asks again.
        compose.activityRule.scenario.recreate()
        waitFor { shown(prompt) }
    }

    @Test
    fun laterQuietsTheAutomaticCheckForTheDayButNotTheManualOne() {
        waitFor { shown(prompt) }
        compose.onNodeWithText("稍后").performClick()
        // Recreating the activity runs the automatic check again.
        compose.activityRule.scenario.recreate()
        // Staying quiet gives nothing to wait for, so the reply gets a moment to arrive.
        Thread.sleep(1_500)
        compose.waitForIdle()
        assertFalse(shown(prompt))

        // The manual check under 设置 ignores the stored day and shows the prompt anyway.
        compose.onAllNodesWithText("设置").onFirst().performClick()
        compose.onNodeWithText("检查更新").performClick()
        waitFor { shown(prompt) }
        compose.onNodeWithText("稍后").performClick()

        // A dismissal from another day no longer counts.
        compose.activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("last_update_prompt_date", "2000-01-01").commit()
        compose.activityRule.scenario.recreate()
        waitFor { shown(prompt) }
    }
}
