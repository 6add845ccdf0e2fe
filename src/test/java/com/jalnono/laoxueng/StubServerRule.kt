/*
 * Prepares each test's backend in four steps. It clears the cached view-model factory by
 * reflection, then picks or reuses the stub port. Next it starts StubServer there and writes the
 * three base-URL system properties. Unless the prompt is wanted, it stores today as the last
 * update-prompt date. after stops the server, so each test gets a fresh stub on the same port.
 */
package com.jalnono.laoxueng

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jalnono.laoxueng.stub.StubServer
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.rules.ExternalResource

/**
 * Starts a fresh stub server (stubs/) for each test and points both base-URL settings of
 * DictionaryService and PronunciationPlayer's voice address at it. The port is chosen once per test
 * JVM, because both read the settings only when they are first used. It also drops the static
 * AndroidViewModelFactory, which keeps the first test's Application: later tests' view models would
 * write into another app's files.
 * The stub offers a newer app version, so unless updatePrompt is asked for, today's update prompt is
 * marked as already dismissed (MainViewModel's once-a-day rule) and its dialog stays out of the way.
 */
class StubServerRule(private val updatePrompt: Boolean = false) : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        // Nulls the private static _instance field, so the next AndroidViewModelFactory lookup
        // builds a factory for the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // ServerSocket(0) gets a free port from the OS and releases it at once. The port is saved
        // as a system property, so every later test in this JVM reuses it.
        val port = System.getProperty("laoxueng.stubPort")?.toInt()
            ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("laoxueng.stubPort", "$it") }
        server = StubServer().start(port)
        System.setProperty("laoxueng.baseUrl", server.baseUrl)
        System.setProperty("laoxueng.downloadBaseUrl", server.baseUrl)
        System.setProperty("laoxueng.voiceBaseUrl", server.baseUrl)
        if (!updatePrompt) {
            // The date is written as yyyy-MM-dd under last_update_prompt_date, the same key and
            // form that SettingsPageTest writes to simulate a dismissal on another day.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putString("last_update_prompt_date", today).commit()
        }
    }

    override fun after() = server.stop()
}
