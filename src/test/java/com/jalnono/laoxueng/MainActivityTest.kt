/*
 * Starts MainActivity against the stub server and checks that the four tab labels exist. The stub
 * rule is ordered first so its URLs are set before the activity launches.
 */
package com.jalnono.laoxueng

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheFourTabs() {
        listOf("盲听训练", "视频库", "我的", "设置").forEach {
            compose.onAllNodesWithText(it, useUnmergedTree = true).onFirst().assertExists()
        }
    }
}
