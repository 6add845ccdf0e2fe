/*
 * Runs MainActivity against a stub that offers an update, waits briefly, then prints the stub's
 * address and every text on the first screen. The stub rule runs first so the activity reads its
 * URLs.
 */
package com.jalnono.laoxueng

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (mvn -B test -Dtest=StartApp), not part of the test run: starts the
 * stub server, launches MainActivity against it under Robolectric and prints what the first
 * screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0)
    val stub = StubServerRule(updatePrompt = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Gives the first requests to the stub time to come back before the screen is read.
        Thread.sleep(1500)
        compose.waitForIdle()
        println("Stub server: ${stub.server.baseUrl}")
        println("MainActivity shows:")
        // Matches every node with a Text property in the unmerged tree, so labels inside merged
        // tabs or buttons are listed separately. A node with several text parts prints each on its
        // own line.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println("  $it") }
    }
}
