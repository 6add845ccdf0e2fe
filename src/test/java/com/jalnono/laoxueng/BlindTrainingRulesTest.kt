/*
 * Checks three blind-training rules without the UI. A pending segment in BlindTrainingPendingStore
 * is kept per logged-in account. SubtitleSegmentQuestion.toBlindQuizQuestion drops blank options
 * but keeps their letters. buildLevelChangePrompt turns a LevelEvaluation into the prompt's
 * fields.
 */
package com.jalnono.laoxueng

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the blind-training page that its UI test does not reach. */
@RunWith(RobolectricTestRunner::class)
class BlindTrainingRulesTest {
    @get:Rule
    val stub = StubServerRule()

    @Test
    fun pendingSegmentBelongsToTheAccountThatLeftIt() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The first account saves segment 5. Once the second account is logged in, get must return
        // null, so the record answers only to the account that saved it.
        AuthSession.onLoginSuccess(context, "a@mail.example", "token-a")
        BlindTrainingPendingStore.save(context, 5)
        AuthSession.onLoginSuccess(context, "b@mail.example", "token-b")
        assertNull(BlindTrainingPendingStore.get(context))
        // Another account's clear leaves the record alone.
        BlindTrainingPendingStore.clearForCurrentUser(context)
        // Logging back in as the first account finds segment 5 again, so neither the account
        // switch nor the other account's clear removed it.
        AuthSession.onLoginSuccess(context, "a@mail.example", "token-a")
        assertEquals(5, BlindTrainingPendingStore.get(context))
        // Ends the session this test started.
        AuthSession.logout(context)
    }

    @Test
    fun quizQuestionKeepsLettersOfTheOptionsItHas() {
        // Option B is only a space, so it is dropped, and A and C keep their own letters instead
        // of being renumbered. The answer " c " is trimmed and upper-cased to C.
        val q = SubtitleSegmentQuestion(7, optionA = "Tea", optionB = " ", optionC = "Milk", correctOption = " c ")
            .toBlindQuizQuestion()
        assertEquals(listOf("A" to "Tea", "C" to "Milk"), q.options)
        assertEquals("C", q.correctOption)
        // A question built with only its id gets an empty correct option rather than null.
        assertEquals("", SubtitleSegmentQuestion(8).toBlindQuizQuestion().correctOption)
    }

    @Test
    fun levelChangePromptNamesLevelsAndTellsTheDirection() = runBlocking {
        // The direction is read without regard to case ("UP", "down"). Level numbers become names
        // (2 is A2, 3 is B1), while 9, outside the named levels, stays as its digits. A confidence
        // of 0.876 becomes 87 because the fraction is cut off, not rounded, and a null confidence
        // stays null.
        val up = buildLevelChangePrompt(LevelEvaluation(true, true, "UP", 2, 9, 0.876))
        assertEquals(LevelChangePrompt(true, "A2", "9", 87), up)
        val down = buildLevelChangePrompt(LevelEvaluation(true, true, "down", 3, 2, null))
        assertEquals(LevelChangePrompt(false, "B1", "A2", null), down)
    }
}
