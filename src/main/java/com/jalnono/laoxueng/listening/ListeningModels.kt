/*
 * Loads the listening sentences from Whisper JSON or a subtitle file and converts each cue into a
 * ListeningSentence. It also computes the span of audio to play for one sentence, and defines the
 * colours and timing constants the listening screen uses.
 */
package com.jalnono.laoxueng.listening

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.Color
import com.jalnono.laoxueng.subtitle.SubtitleCue
import com.jalnono.laoxueng.subtitle.parseSubtitleFile
import com.jalnono.laoxueng.subtitle.parseWhisperSentences
import com.jalnono.laoxueng.subtitle.readSubtitleContent

val IntensiveInk = Color(0xFF141414)

val IntensivePaper = Color(0xFFF2F0EA)

val IntensiveGold = Color(0xFFFFD966)

val IntensiveTeal = Color(0xFF4FD1C5)

val IntensiveSlate = Color(0xFF7A8B99)

val IntensivePanel = Color(0xFF1E1E1E)

const val ListeningSentencePreRollMs = 120L

const val ListeningSentencePostRollMs = 220L

const val ListeningSentenceMinPlaybackMs = 1_200L

// Pads the sentence with pre/post roll without overlapping its neighbours,
// and keeps a minimum playback length where the following sentence allows it.
fun buildListeningPlaybackWindow(
    sentences: List<ListeningSentence>,
    index: Int
): ListeningPlaybackWindow? {
    val sentence = sentences.getOrNull(index) ?: return null
    // The first sentence has no predecessor, so 0 is the only lower bound.
    val previousSentenceEnd = sentences.getOrNull(index - 1)?.endMs ?: 0L
    // The last sentence has no successor, so Long.MAX_VALUE leaves its stop point uncapped.
    val nextSentenceStart = sentences.getOrNull(index + 1)?.startMs ?: Long.MAX_VALUE
    val seekStartMs = (sentence.startMs - ListeningSentencePreRollMs)
        .coerceAtLeast(0L)
        .coerceAtLeast(previousSentenceEnd)
    val rawStopAtMs = (sentence.endMs + ListeningSentencePostRollMs)
        .coerceAtLeast(sentence.endMs)
        .coerceAtMost(nextSentenceStart)
    // Example: for sentences 0–1000, 1500–2000 and 2100–4000, index 1 seeks to 1380. The raw stop
    // of 2220 and the minimum stop of 2580 are both capped at the next start, so the stop is 2100.
    val minimumStopAtMs = (seekStartMs + ListeningSentenceMinPlaybackMs).coerceAtMost(nextSentenceStart)
    val stopAtMs = maxOf(rawStopAtMs, minimumStopAtMs)
    return ListeningPlaybackWindow(
        seekStartMs = seekStartMs,
        stopAtMs = stopAtMs.coerceAtLeast(seekStartMs + 1L)
    )
}

/**
 * Ids are 1-based positions in the list the cue came from.
 */
private fun SubtitleCue.toListeningSentence(index: Int): ListeningSentence {
    return ListeningSentence(
        id = index + 1,
        startMs = startMs,
        endMs = endMs,
        text = text,
        words = words.map {
            ListeningWord(
                startMs = it.startMs,
                endMs = it.endMs,
                text = it.text,
                phrase = it.phrase,
                phraseIdx = it.phraseIdx
            )
        }
    )
}

// Prefers Whisper JSON sentences; falls back to the subtitle file sorted by start time.
suspend fun loadListeningSentences(
    context: Context,
    jsonUri: Uri?,
    subtitleUri: Uri?
): List<ListeningSentence> {
    val whisperJson = readSubtitleContent(context, jsonUri)
    // When the JSON is missing or parses to no cues, the function falls through to the subtitle
    // file.
    val whisperCues = whisperJson?.let { parseWhisperSentences(it) }.orEmpty()
    if (whisperCues.isNotEmpty()) {
        return whisperCues.mapIndexed { index, cue -> cue.toListeningSentence(index) }
    }

    // The cues are sorted before indexing, so ids follow start time in this path; Whisper cues
    // keep their parsed order.
    return readSubtitleContent(context, subtitleUri)
        ?.let { parseSubtitleFile(it) }
        .orEmpty()
        .sortedBy { it.startMs }
        .mapIndexed { index, cue -> cue.toListeningSentence(index) }
}
