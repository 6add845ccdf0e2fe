/*
 * Robolectric UI tests that drive MainActivity against StubServerRule through the account and
 * download screens. They find fields and buttons by their visible labels. Because network calls
 * finish asynchronously, the helpers poll for up to 5 seconds for a text node or for the latest
 * toast before going on. Beyond checking the UI, the tests read AuthSession and query the stub's
 * API directly to confirm what was stored.
 */
package com.jalnono.laoxueng

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Register, log in, the user page and the download page, from MainActivity against the stub. */
// v2 rule: coroutines resume on the main thread (as in the app), not on OkHttp's, so toasts work.
// A phone-sized screen keeps the user page's buttons in view.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountsTest {
    /**
     * Order 0 starts the stub before the compose rule launches the activity, so the very first
     * requests reach it.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The substring match lets labels that carry extra text, such as a value after a prefix, still
     * count as found.
     */
    private fun waitForText(text: String) = compose.waitUntil(timeoutMillis = 5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Only the most recent toast is compared, so an earlier toast with the same text does not
     * satisfy the wait.
     */
    private fun waitForToast(text: String) = compose.waitUntil(timeoutMillis = 5_000) {
        ShadowToast.getTextOfLatestToast() == text
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Types into the two fields found by their labels, then presses the given button.
     */
    private fun submit(email: String, password: String, button: String) {
        compose.onNodeWithText("邮箱").performTextInput(email)
        compose.onNodeWithText("密码").performTextInput(password)
        click(button)
    }

    /**
     * The logout button appears only on the logged-in user page, so waiting for it confirms that
     * login succeeded.
     */
    private fun logIn(email: String, password: String) {
        click("我的")
        click("立即登录")
        submit(email, password, "登录")
        waitForText("退出登录")
    }

    @Test
    fun registerThenLogIn() {
        click("我的")
        click("注册账号")
        submit("new.user@mail.example", "secret99", "注册")
        waitForToast("注册成功，请登录")
        waitForText("账号登录")
        // The fields keep what was typed, so logging in is one click.
        click("登录")
        waitForText("退出登录")
        waitForText("new.user@mail.example")
        // The session must hold the registered address, not just show it on screen.
        assertEquals("new.user@mail.example", AuthSession.username)
    }

    @Test
    fun wrongPasswordShowsItsMessage() {
        click("我的")
        click("立即登录")
        submit("learner@mail.example", "wrong-pass", "登录")
        waitForToast("用户名或密码不正确")
        compose.onNodeWithText("账号登录").assertExists()
        // A failed login must leave no token in the session.
        assertNull(AuthSession.token)
    }

    @Test
    fun userPageShowsProfileSavesLevelAndLogsOut() {
        logIn("learner@mail.example", "listen123")
        waitForText("注册时间 2025-03-01")
        // The level text can appear more than once, so only the first clickable match is tapped to
        // open the choice.
        compose.onAllNodes(hasText("A2") and hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("C1").performClick()
        click("保存自选等级")
        waitForToast("五大等级已更新")
        // Reads the profile back from the stub with the session's bearer token, proving the level
        // was saved on the server and not only in the UI.
        val saved = runBlocking { DictionaryService.api.getMyuser("Bearer ${AuthSession.token}").body() }
        assertEquals("C1", saved?.engLevelName)
        click("退出登录")
        waitForText("你还未登录")
        assertNull(AuthSession.token)
    }

    @Test
    fun allowedUserOpensDownloadPageAndSubmitsUrl() {
        logIn("download.user@mail.example", "download123")
        click("跳转皮肤下载")
        waitForText("代理状态：healthy")
        compose.onNodeWithText("YouTube 链接").performTextInput("https://youtu.be/AbCdEfGhIjK")
        click("下载视频")
        waitForText("已提交下载")
        // Text replacement overwrites the first link instead of appending to it.
        compose.onNodeWithText("YouTube 链接").performTextReplacement("https://www.youtube.com/watch?v=dQ7mC0ffeeA")
        click("下载中文字幕")
        waitForText("中文字幕：v1.zh.srt")
        click("返回")
        waitForText("退出登录")
    }

    @Test
    fun downloadPageShowsUnhealthyProxyFromErrorBody() {
        // Set before logging in, so the download page fetches the unhealthy proxy status when it
        // opens.
        stub.server.proxyHealthy = false
        logIn("download.user@mail.example", "download123")
        click("跳转皮肤下载")
        waitForText("代理状态：unhealthy（PROXY_UNAVAILABLE）代理连接失败，请稍后重试")
        compose.onNodeWithText("YouTube 链接").performTextInput("https://youtu.be/AbCdEfGhIjK")
        click("下载视频")
        waitForText("下载失败，错误码 1010")
    }
}
