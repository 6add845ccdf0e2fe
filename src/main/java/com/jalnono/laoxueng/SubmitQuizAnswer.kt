/*
 * Posts a chosen blind-quiz answer and writes the outcome into Compose state that the caller owns.
 * A success reply fills in correctness, the correct option and the revealed flag, and may raise a
 * level-change prompt. A 401 logs the user out, and other failures show a toast.
 */
package com.jalnono.laoxueng

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun submitQuizAnswer(
    token: String,
    question: BlindQuizQuestion,
    choice: String,
    context: Context,
    isCorrectState: MutableState<Boolean?>,
    serverCorrectOptionState: MutableState<String?>,
    revealedState: MutableState<Boolean>,
    levelChangePromptState: MutableState<LevelChangePrompt?>,
    submittingState: MutableState<Boolean>
) {
    try {
        // The choice is uppercased before sending, so "b" and "B" submit the same option.
        val response = DictionaryService.api.answerQuizQuestion(
            "Bearer $token",
            QuizAnswerRequest(question.id, choice.uppercase())
        )
        if (response.isSuccessful || response.code() == 201) {
            val body = response.body()
            // Fall back to a local comparison only when the server sent no body
            isCorrectState.value = body?.isCorrect ?: choice.equals(question.correctOption, ignoreCase = true)
            // A missing or blank server option falls back to the question's own correctOption.
            serverCorrectOptionState.value = body?.correctOption?.takeIf { it.isNotBlank() } ?: question.correctOption
            revealedState.value = true
            body?.levelEvaluation?.let { evaluation ->
                if (evaluation.levelChanged) {
                    // A prompt is built only when levelChanged is true; otherwise any existing
                    // prompt is left as it is.
                    levelChangePromptState.value = buildLevelChangePrompt(evaluation)
                }
            }
        } else if (response.code() == 401) {
            AuthSession.logout(context)
            Toast.makeText(context, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "提交失败（${response.code()}）", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, e.message ?: "网络异常，提交失败", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs on every path, including thrown exceptions, so submission is always
        // re-enabled.
        submittingState.value = false
    }
}
