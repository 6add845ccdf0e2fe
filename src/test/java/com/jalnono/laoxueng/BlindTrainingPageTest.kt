/*
 * Tests the listening-training tab from MainActivity against the stub, with a user logged in
 * before the activity starts. Rule order matters: the stub starts first, then an API login fills
 * AuthSession, then the activity launches. Answers sent straight through the API stand in for
 * other devices, changing server state that the UI must then reflect, including level changes,
 * pending segments and paged history.
 */
package com.jalnono.laoxueng

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tab 0 started from MainActivity against the stub, logged in as the A2 learner. */
@RunWith(RobolectricTestRunner::class)
class BlindTrainingPageTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val login = object : ExternalResource() {
        override fun before() {
            // The double !! makes the rule throw, and so fails the test early, if the stub refuses
            // the login or returns no token.
            val token = runBlocking { DictionaryService.api.login(LoginRequest("learner@mail.example", "listen123")) }.body()!!.token!!
            AuthSession.onLoginSuccess(ApplicationProvider.getApplicationContext(), "learner@mail.example", token)
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the exact text, unlike a substring search, so similar labels are not confused.
     */
    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first, because the target can be outside the visible part of the page.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Answers a question past the UI, as another device of the same user would. */
    private fun answer(questionId: Int, option: String) = runBlocking {
        // Sends the answer with the session's bearer token, so it counts for the same user the UI
        // shows.
        DictionaryService.api.answerQuizQuestion("Bearer ${AuthSession.token}", QuizAnswerRequest(questionId, option))
    }

    /**
     * Plays the segment, waits for the end message, opens the quiz, picks the option and submits
     * it.
     */
    private fun listenAndAnswer(question: String, option: String) {
        compose.onNodeWithContentDescription("播放").performScrollTo().performClick()
        waitForText("本段播放完毕")
        compose.onNodeWithText("去答题").performClick()
        waitForText(question)
        click(option)
        compose.onNodeWithText("Check Answer").performClick()
    }

    @Test
    fun segmentEndLeadsToTheQuizAndItsLevelChange() {
        // Two right answers already in: a third right one completes the stub's window and moves A2 up.
        answer(103, "C")
        answer(104, "B")
        waitForText("Morning Coffee")
        // A tap in the middle of the seek bar seeks to the middle of the 4 s segment.
        compose.onNodeWithContentDescription("播放进度").performScrollTo().performClick()
        // The seek-bar tap in the middle of the 4 s segment should land at 2 s.
        waitForText("0:02 / 0:04")

        listenAndAnswer("What does the speaker drink every morning?", "Coffee")
        waitForText("回答正确")
        waitForText("恭喜你，你的英语等级提升了")
        compose.onNodeWithText("CEFR A2 → CEFR B1").assertExists()
        compose.onNodeWithText("知道了").performClick()

        // Finishing the quiz loads the next segment, now at the new level B1.
        compose.onNodeWithText("返回播放页").performClick()
        waitForText("Cooking Dinner")
        listenAndAnswer("Who is the speaker cooking dinner for?", "Family")
        waitForText("回答错误")
    }

    @Test
    fun pendingSegmentComesBackAfterRestart() {
        waitForText("Morning Coffee")
        // Answered elsewhere, both segments of this video drop out of the recommendation.
        answer(101, "B")
        answer(102, "C")
        // Recreating the activity checks that the pending segment is restored rather than
        // replaced.
        compose.activityRule.scenario.recreate()
        waitForText("Morning Coffee")
        compose.onAllNodesWithText("A Walk in the Park").assertCountEquals(0)
        // Answered, it opens no finished dialog; 下一段 drops the pending record and asks for a new one.
        click("下一段")
        waitForText("A Walk in the Park")
    }

    @Test
    fun historyListsTheChangesAndLoadsMore() {
        // 18 more changes (three right answers move up, three wrong ones down) give 21, past one page of 20.
        repeat(9) { listOf("B", "B", "B", "A", "A", "A").forEach { answer(101, it) } }
        // Each six-answer round is three right answers then three wrong ones, so the level goes up
        // and back down every round.
        waitForText("等级记录")
        compose.onNodeWithText("等级记录").performClick()
        waitForText("当前等级：CEFR A2")
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("加载更多"))
        // The oldest change must not be in the first page before more entries are loaded.
        compose.onAllNodesWithText("2025-03-05 10:12").assertCountEquals(0)
        compose.onNodeWithText("加载更多").performClick()
        // The load-more button disappears once no further page remains.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty() }
        list.performScrollToNode(hasText("2025-03-05 10:12"))
        compose.onNodeWithText("A1 → A2").assertExists()
    }
}
