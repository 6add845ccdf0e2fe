/*
 * Holds Compose-observable state for a listening session that plays one sentence at a time on an
 * ExoPlayer. playSentence builds the sentence's playback window, updates the index, mode, listen
 * count and position state, then seeks and plays. The three-step helpers choose the mode and
 * counting rule for each stage. selectSentence clamps the index, resets the count and saves
 * progress. Loop and auto-next toggles come from playerPreferences; the current index is written
 * to progressPreferences under progressKey.
 */
package com.jalnono.laoxueng.listening

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

class ListeningSessionState(
    private val player: ExoPlayer,
    private val progressPreferences: SharedPreferences,
    private val progressKey: String,
    private val playerPreferences: SharedPreferences
) {
    var sentences: List<ListeningSentence> by mutableStateOf(emptyList())

    var currentIndex by mutableIntStateOf(0)

    var mode: ListeningMode by mutableStateOf(ListeningMode.BLIND)

    var listenCount by mutableIntStateOf(0)

    var isThreeStepLoop by mutableStateOf(playerPreferences.getBoolean("three_step_loop", false))

    var isAutoNext by mutableStateOf(playerPreferences.getBoolean("three_step_auto_next", false))

    var threeStepStage by mutableIntStateOf(0)

    var currentPlaybackWindow by mutableStateOf<ListeningPlaybackWindow?>(null)

    var currentPosition by mutableLongStateOf(0L)

    var sliderPosition by mutableFloatStateOf(0f)

    /**
     * This does nothing while no sentences are loaded, so an empty session never overwrites saved
     * progress.
     */
    fun saveProgress() {
        if (sentences.isNotEmpty()) {
            progressPreferences.edit()
                .putInt(progressKey, currentIndex)
                .apply()
        }
    }

    fun playSentence(index: Int, nextMode: ListeningMode, countBlindListen: Boolean) {
        // An out-of-range index returns before any state changes or the player is touched.
        val sentence = sentences.getOrNull(index) ?: return
        val playbackWindow = buildListeningPlaybackWindow(sentences, index) ?: return

        currentIndex = index
        mode = nextMode
        if (countBlindListen) {
            listenCount += 1
        }
        currentPlaybackWindow = playbackWindow
        currentPosition = playbackWindow.seekStartMs
        // The slider tracks the sentence's own start, while the position tracks the padded seek
        // start.
        sliderPosition = sentence.startMs.toFloat()

        player.seekTo(playbackWindow.seekStartMs)
        player.play()
    }

    // Stage 1 shows subtitles; stages 0 and 2 are blind listens and are counted.
    fun playThreeStep(index: Int, stage: Int) {
        threeStepStage = stage
        playSentence(
            index = index,
            nextMode = if (stage == 1) ListeningMode.SUBTITLE else ListeningMode.BLIND,
            countBlindListen = stage == 0 || stage == 2
        )
    }

    fun updateThreeStepLoop(enabled: Boolean) {
        isThreeStepLoop = enabled
        playerPreferences.edit().putBoolean("three_step_loop", enabled).apply()
        if (enabled && sentences.isNotEmpty()) {
            // The count is reset before stage 0, so that first blind listen counts as 1.
            listenCount = 0
            playThreeStep(currentIndex, 0)
        }
    }

    fun selectSentence(index: Int) {
        // This requires a non-empty sentence list, because coerceIn rejects an empty range.
        val safeIndex = index.coerceIn(sentences.indices)
        listenCount = 0
        if (isThreeStepLoop) {
            playThreeStep(safeIndex, 0)
        } else {
            // Outside the loop, a selected sentence plays blind without adding to the listen
            // count.
            playSentence(safeIndex, ListeningMode.BLIND, false)
        }
        saveProgress()
    }
}
