/*
 * Tests the subtitle readers: parseSubtitleFile on SRT, parseWhisperJson on sentence JSON, and the
 * Uri-based loadEnglishCues and loadChineseCues, for which Robolectric supplies a Context.
 */
package com.jalnono.laoxueng.subtitle

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleParsingTest {
    @Test
    fun srtReadsCrlfDotsHoursAndCueSettingsAndDropsBlocksWithoutText() {
        // Block 2 has no text and is dropped; block 3 shows hours: 01:02:03.456 is 3600000 +
        // 120000 + 3000 + 456 = 3723456 ms.
        val srt = "1\r\n00:00:01,000 --> 00:00:02,500 align:start\r\nHello\r\nthere\r\n\r\n" +
            "2\r\n00:00:03.000 --> 00:00:04.000\r\n\r\n" +
            "3\r\n01:02:03.456 --> 01:02:04,000\r\nLast one\r\n"
        assertEquals(
            listOf(SubtitleCue(1000, 2500, "Hello there"), SubtitleCue(3723456, 3724000, "Last one")),
            parseSubtitleFile(srt)
        )
    }

    @Test
    fun whisperJsonIsCleanedSortedAndMergedAcrossShortGaps() {
        // Hi and there are 300 ms apart and merge into one cue from 0 to 2000 ms; Far apart.
        // starts 1 s later and stays alone; zero-length and blank entries are dropped.
        val json = """{"sentences":[
          {"start":3.0,"end":4.0,"text":" Far apart. "},
          {"start":0.0,"end":1.0,"text":"Hi","words":[
            {"start":0.0,"end":0.5,"word":" Hi","phrase":"hi there","phrase_idx":0},{"start":0.6,"end":0.7,"word":" "}]},
          {"start":1.3,"end":2.0,"text":"there"},
          {"start":2.0,"end":2.0,"text":"no length"},
          {"start":2.1,"end":2.2,"text":"  "}
        ]}"""
        // Hi there has 8 characters, so the limit of 5 used below keeps it split, leaving three
        // cues.
        val cues = parseWhisperJson(json)
        assertEquals(listOf(Triple(0L, 2000L, "Hi there"), Triple(3000L, 4000L, "Far apart.")), cues.map { Triple(it.startMs, it.endMs, it.text) })
        // The word's leading space is trimmed and the blank second word is dropped.
        assertEquals(listOf(SubtitleWord(0, 500, "Hi", "hi there", 0)), cues[0].words)
        // Chinese is merged only up to a shorter length.
        assertEquals(3, parseWhisperJson(json, maxMergedChars = 5).size)
        assertEquals(emptyList<SubtitleCue>(), parseWhisperJson("{broken"))
    }

    @Test
    fun unreadableJsonFallsBackToSrtAndChineseFollowsTheEnglishFormat() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Writes the text under filesDir and returns its file Uri.
        fun file(name: String, text: String) = Uri.fromFile(File(context.filesDir, name).apply { writeText(text) })
        val enSrt = file("en.srt", "1\n00:00:00,000 --> 00:00:01,000\nFrom SRT\n")
        val badJson = file("en.json", "{broken")
        val zhSrt = file("zh.srt", "1\n00:00:00,000 --> 00:00:01,000\n中文\n")
        // The unparseable JSON falls back to the SRT passed after it.
        assertEquals(listOf("From SRT"), loadEnglishCues(context, badJson, enSrt).map { it.text })
        // With English as JSON only a Chinese JSON counts, even when a Chinese SRT is there.
        assertEquals(emptyList<SubtitleCue>(), loadChineseCues(context, zhSrt, null, badJson))
        // With the last argument null, the Chinese SRT is used.
        assertEquals(listOf("中文"), loadChineseCues(context, zhSrt, null, null).map { it.text })
    }
}
