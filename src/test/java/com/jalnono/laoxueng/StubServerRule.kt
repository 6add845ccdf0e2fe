package com.jalnono.laoxueng

import androidx.lifecycle.ViewModelProvider
import com.jalnono.laoxueng.stub.StubServer
import java.net.ServerSocket
import org.junit.rules.ExternalResource

/**
 * Starts a fresh stub server (stubs/) for each test and points both base-URL settings of
 * DictionaryService at it. The port is chosen once per test JVM, because DictionaryService reads
 * the settings only when it is first used. It also drops the static AndroidViewModelFactory, which
 * keeps the first test's Application: later tests' view models would write into another app's files.
 */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val port = System.getProperty("laoxueng.stubPort")?.toInt()
            ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("laoxueng.stubPort", "$it") }
        server = StubServer().start(port)
        System.setProperty("laoxueng.baseUrl", server.baseUrl)
        System.setProperty("laoxueng.downloadBaseUrl", server.baseUrl)
    }

    override fun after() = server.stop()
}
