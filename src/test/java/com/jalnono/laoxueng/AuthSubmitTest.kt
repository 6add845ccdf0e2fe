/*
 * Calls loginSubmit and registerSubmit directly against the stub, passing plain mutable states in
 * place of form fields, and checks the latest toast each failure leaves. runBlocking waits for
 * each call to finish before the toast is read.
 */
package com.jalnono.laoxueng

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The error branches of loginSubmit / registerSubmit: which message each failure shows. */
@RunWith(RobolectricTestRunner::class)
class AuthSubmitTest {
    @get:Rule
    val stub = StubServerRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val loading = mutableStateOf(false)

    /**
     * A fresh email and password state is made for each call, while the loading state is shared so
     * that tests can check it afterwards.
     */
    private fun login(email: String, password: String): String? = runBlocking {
        loginSubmit(context, {}, loading, mutableStateOf(email), mutableStateOf(password))
        ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun loginFailuresShowFixedTextOrTheServerMessage() {
        // 403 shows the app's own text, not the server's.
        assertEquals("该账号是管理员账号，请使用后台登录", login("admin@mail.example", "admin123"))
        // Other codes (422 here) show the message parsed from the error body.
        assertEquals("邮箱和密码不能为空", login("  ", ""))
    }

    @Test
    fun registerFailureShowsTheServerMessage() {
        runBlocking {
            registerSubmit(context, {}, loading, mutableStateOf("learner@mail.example"), mutableStateOf("listen123"))
        }
        assertEquals("该邮箱已被注册", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginWithServerDownShowsNetworkErrorAndStopsLoading() {
        // With the stub stopped the request fails outright, which must show the network message
        // and reset loading to false.
        stub.server.stop()
        assertEquals("网络错误，请稍后重试", login("learner@mail.example", "listen123"))
        assertFalse(loading.value)
    }
}
