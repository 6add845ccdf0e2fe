/*
 * Resolves a tapped subtitle word. It keeps the word's letters, builds a context sentence from
 * neighbouring cues, then requests a definition and a context analysis in turn, publishing each
 * into the caller's Compose states. An empty word or a failed definition request closes the dialog
 * and resumes playback.
 */
package com.jalnono.laoxueng

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.jalnono.laoxueng.subtitle.SubtitleCue

suspend fun lookUpWord(
    word: String,
    exoPlayer: MediaController?,
    currentSubtitleIndex: MutableState<Int>,
    subtitleCues: MutableState<List<SubtitleCue>>,
    currentCues: MutableState<String>,
    selectedWordInfo: MutableState<WordResponse?>,
    isLoadingWord: MutableState<Boolean>,
    isLoadingContext: MutableState<Boolean>,
    selectedContextInfo: MutableState<ContextLookupResponse?>,
    showDialog: MutableState<Boolean>
) {
    try {
        // Keeps letters only, so "hello," becomes "hello".
        val cleanWord = word.filter { it.isLetter() }
        if (cleanWord.isNotEmpty()) {
            // Construct context sentence from the subtitle
            val currentIndex = currentSubtitleIndex.value
            val cues = subtitleCues.value

            // For index 2 of cues A,B,C,D this gives "B C D"; a missing neighbour at either end is
            // skipped.
            val contextSentence = buildString {
                if (currentIndex >= 0 && currentIndex < cues.size) {
                    // 1. Get previous line
                    cues.getOrNull(currentIndex - 1)?.text?.let { append(it).append(" ") }
                    // 2. Add current line
                    append(cues[currentIndex].text)
                    // 3. Get next line
                    cues.getOrNull(currentIndex + 1)?.text?.let { append(" ").append(it) }
                } else {
                    // Fallback to the statically observed cue text if index is somehow invalid
                    append(currentCues.value)
                }
            }.trim()

            // 1. Lookup basic word definition
            selectedWordInfo.value = DictionaryService.api.lookupWord(WordRequest(cleanWord))
            // Cleared early so the definition can show while the context request is pending.
            isLoadingWord.value = false

            // 2. Lookup context parsing
            isLoadingContext.value = true
            // A context failure only nulls the context result; the shown definition and open
            // dialog remain.
            try {
                selectedContextInfo.value = DictionaryService.api.lookupWordContext(
                    ContextLookupRequest(cleanWord, contextSentence)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                selectedContextInfo.value = null
            } finally {
                isLoadingContext.value = false
            }
        } else {
            showDialog.value = false
            exoPlayer?.play() // Automatically resume on invalid click
        }
    } catch (e: Exception) {
        e.printStackTrace()
        selectedContextInfo.value = null
        showDialog.value = false
        exoPlayer?.play() // Automatically resume on error
    } finally {
        // Runs on every path, including the empty-word branch.
        isLoadingWord.value = false
    }
}
