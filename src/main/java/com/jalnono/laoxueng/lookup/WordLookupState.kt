/*
 * Holds the Compose-observable state for a word lookup dialog shown over media playback, and runs
 * its dictionary requests on the given coroutine scope. lookup and lookupIntensive each clean the
 * word, pause playback, clear earlier results, open the dialog and start one cancellable word
 * request. The two context lookups send the currentCleanWord and currentContextSentence those
 * calls stored, so they only make sense after a word lookup. The three dismiss methods differ in
 * how much state they reset and whether playback resumes. rememberWordLookupState keeps one
 * instance across recompositions while still calling the newest playback callbacks.
 */
package com.jalnono.laoxueng.lookup

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.jalnono.laoxueng.ContextLookupRequest
import com.jalnono.laoxueng.ContextLookupResponse
import com.jalnono.laoxueng.DictionaryService
import com.jalnono.laoxueng.WordRequest
import com.jalnono.laoxueng.WordResponse
import com.jalnono.laoxueng.util.isNetworkAvailable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

class WordLookupState(
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val pausePlayback: () -> Unit,
    private val resumePlayback: () -> Unit
) {
    var showDialog by mutableStateOf(false)

    var selectedWordInfo by mutableStateOf<WordResponse?>(null)

    var selectedContextInfo by mutableStateOf<ContextLookupResponse?>(null)

    var currentCleanWord by mutableStateOf("")

    var currentContextSentence by mutableStateOf("")

    var isLoadingWord by mutableStateOf(false)

    var isLoadingContext by mutableStateOf(false)

    /**
     * Only lookupIntensive sets this and only dismissIntensive reads it, so closing an intensive
     * dialog resumes playback only if it was running before the lookup.
     */
    var wasPlayingBeforeLookup by mutableStateOf(false)

    // A new lookup cancels the one still in flight, so its late result or failure can't reach the
    // new dialog.
    private var lookupJob: Job? = null

    fun lookup(word: String, contextSentence: () -> String) {
        pausePlayback()

        // Playback is already paused here, so the offline path must resume it; resumePlayback runs
        // whether or not anything was playing.
        if (!isNetworkAvailable(appContext)) {
            Toast.makeText(appContext, "当前无网络连接", Toast.LENGTH_SHORT).show()
            resumePlayback()
            return
        }

        isLoadingWord = true
        selectedWordInfo = null
        selectedContextInfo = null
        showDialog = true

        // Cancelling before launching keeps at most one word request tied to lookupJob at a time.
        lookupJob?.cancel()
        lookupJob = scope.launch {
            try {
                // Phrases are only trimmed; single words keep just their letters
                val cleanWord = if (word.contains(' ')) word.trim() else word.filter { it.isLetter() }
                if (cleanWord.isNotEmpty()) {
                    currentCleanWord = cleanWord
                    currentContextSentence = contextSentence()

                    selectedWordInfo = DictionaryService.api.lookupWord(WordRequest(cleanWord))
                } else {
                    // A word with no letters, such as "123", cleans to empty; dismiss closes the
                    // dialog and resumes playback.
                    dismiss()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than handled as a failure, which would dismiss
                // the dialog the newer lookup just opened.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                dismiss()
            } finally {
                // A cancelled job skips this, so it does not clear the loading flag that the
                // lookup replacing it has just set.
                if (isActive) isLoadingWord = false
            }
        }
    }

    fun lookupIntensive(
        word: String,
        sentenceText: String,
        isPlaying: Boolean,
        onError: (String) -> Unit
    ) {
        // The word is cleaned before any state changes, so an empty result leaves playback and the
        // dialog untouched.
        val cleanWord = if (word.contains(' ')) word.trim() else word.filter { it.isLetter() }
        if (cleanWord.isEmpty()) return

        if (!isNetworkAvailable(appContext)) {
            Toast.makeText(appContext, "当前无网络连接", Toast.LENGTH_SHORT).show()
            return
        }

        wasPlayingBeforeLookup = isPlaying
        pausePlayback()

        currentCleanWord = cleanWord
        currentContextSentence = sentenceText
        selectedWordInfo = null
        selectedContextInfo = null
        isLoadingWord = true
        showDialog = true

        lookupJob?.cancel()
        lookupJob = scope.launch {
            try {
                selectedWordInfo = DictionaryService.api.lookupWord(WordRequest(cleanWord))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                // A 404 keeps the dialog open with a placeholder response; any other failure
                // reports through onError and closes it.
                if (e is HttpException && e.code() == 404) {
                    selectedWordInfo = WordResponse(0, cleanWord, null, "未找到该词释义")
                } else {
                    onError("查词失败: ${e.message}")
                    dismissIntensive()
                }
            } finally {
                if (isActive) isLoadingWord = false
            }
        }
    }

    /**
     * This job is not stored in lookupJob, so a new lookup does not cancel it. It reads the word
     * and sentence fields when the coroutine runs, and a failure is only logged, leaving
     * selectedContextInfo unchanged.
     */
    fun lookupContext() {
        isLoadingContext = true

        scope.launch {
            try {
                selectedContextInfo = DictionaryService.api.lookupWordContext(
                    ContextLookupRequest(currentCleanWord, currentContextSentence)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isLoadingContext = false
            }
        }
    }

    fun lookupContextIntensive(onError: (String) -> Unit) {
        // Without a stored word and sentence there is nothing to send, and the loading flag is
        // never set.
        if (currentCleanWord.isBlank() || currentContextSentence.isBlank()) return

        isLoadingContext = true
        scope.launch {
            try {
                selectedContextInfo = DictionaryService.api.lookupWordContext(
                    ContextLookupRequest(currentCleanWord, currentContextSentence)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                onError("语境释义失败: ${e.message}")
            } finally {
                isLoadingContext = false
            }
        }
    }

    /**
     * The stored word, sentence and loading flags are kept, and playback is resumed
     * unconditionally.
     */
    fun dismiss() {
        showDialog = false
        selectedWordInfo = null
        selectedContextInfo = null
        resumePlayback()
    }

    /**
     * The parameter shadows the resumePlayback property, hence this.resumePlayback below. Unlike
     * dismiss, this also clears the stored word, sentence and loading flags.
     */
    fun dismissIntensive(resumePlayback: Boolean = true) {
        showDialog = false
        selectedWordInfo = null
        selectedContextInfo = null
        isLoadingWord = false
        isLoadingContext = false
        currentCleanWord = ""
        currentContextSentence = ""
        if (resumePlayback && wasPlayingBeforeLookup) {
            this.resumePlayback()
        }
        wasPlayingBeforeLookup = false
    }

    /**
     * Closes the dialog without touching playback or the stored word and sentence.
     */
    fun dismissQuietly() {
        showDialog = false
        selectedWordInfo = null
        selectedContextInfo = null
    }
}

@Composable
fun rememberWordLookupState(
    scope: CoroutineScope,
    pausePlayback: () -> Unit,
    resumePlayback: () -> Unit
): WordLookupState {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The remember block runs only once, so the state's lambdas read these updated values to reach
    // the latest callbacks rather than the first ones passed.
    val currentPause by rememberUpdatedState(pausePlayback)
    val currentResume by rememberUpdatedState(resumePlayback)

    return remember {
        WordLookupState(
            scope = scope,
            appContext = appContext,
            pausePlayback = { currentPause() },
            resumePlayback = { currentResume() }
        )
    }
}
