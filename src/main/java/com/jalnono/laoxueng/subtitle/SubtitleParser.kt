/*
 * Turns subtitle text into lists of SubtitleCue. parseWhisperSentences decodes Whisper JSON with
 * Gson, converts seconds to milliseconds and drops unusable segments. parseWhisperJson then merges
 * close, short neighbours into longer cues. parseSubtitleFile reads timestamped blocks separated
 * by blank lines and uses parseSubtitleTime for each timestamp.
 */
package com.jalnono.laoxueng.subtitle

import com.google.gson.Gson

/**
 * 解析 Whisper JSON 格式字幕文件
 *
 * @param jsonContent JSON 字幕文件的原始内容
 * @return 按时间排序的 SubtitleCue 列表
 */
fun parseWhisperSentences(jsonContent: String): List<SubtitleCue> {
    return try {
        val result = Gson().fromJson(jsonContent, WhisperJson::class.java)
        result.segments.orEmpty()
            .mapNotNull { segment ->
                val text = segment.text?.trim().orEmpty()
                // The fractional milliseconds are cut off, so 1.2345 s becomes 1234 ms.
                val start = (segment.start * 1000.0).toLong()
                val end = (segment.end * 1000.0).toLong()
                // Zero-length segments are dropped here, whereas word entries with end equal to
                // start are kept.
                if (text.isBlank() || start < 0L || end <= start) {
                    null
                } else {
                    SubtitleCue(
                        startMs = start,
                        endMs = end,
                        text = text,
                        words = mapWhisperWords(segment.words),
                    )
                }
            }
            .sortedBy { it.startMs }
    } catch (e: Exception) {
        // Any failure during parsing or mapping yields an empty list instead of an exception.
        e.printStackTrace()
        emptyList()
    }
}

fun parseWhisperJson(jsonContent: String, maxMergedChars: Int = 100): List<SubtitleCue> {
    val base = parseWhisperSentences(jsonContent)
    if (base.isEmpty()) return base
    val cues = mutableListOf<SubtitleCue>()
    var current = base.first()
    for (index in 1 until base.size) {
        val next = base[index]
        val gapMs = next.startMs - current.endMs
        val candidateChars = current.text.length + next.text.length
        // For example, 1000–2000 "Hello" followed by 2300–3000 "world" has a gap of 300 and a
        // combined length of 10, so it becomes one cue 1000–3000 "Hello world". Overlapping cues
        // have a negative gap and also merge.
        if (gapMs < 500 && candidateChars < maxMergedChars) {
            current = current.copy(
                endMs = next.endMs,
                text = "${current.text} ${next.text}",
                words = current.words + next.words,
            )
        } else {
            cues.add(current)
            current = next
        }
    }
    // The last pending cue is never added inside the loop.
    cues.add(current)
    return cues.filter { it.text.isNotBlank() }
}

private fun mapWhisperWords(words: List<WhisperWord>?): List<SubtitleWord> {
    return words.orEmpty()
        .mapNotNull { word ->
            val token = word.word?.trim().orEmpty()
            val start = (word.start * 1000.0).toLong()
            val end = (word.end * 1000.0).toLong()
            if (token.isBlank() || start < 0L || end < start) return@mapNotNull null
            SubtitleWord(
                startMs = start,
                endMs = end,
                text = token,
                phrase = word.phrase,
                phraseIdx = word.phraseIdx,
            )
        }
}

/** 时间格式 00:00:01,234 或 00:00:01.234 */
fun parseSubtitleTime(value: String): Long? {
    // find accepts surrounding text, so the hour may have one or two digits and either a comma or
    // a dot may separate the milliseconds.
    val match = Regex("""(\d{1,2}):(\d{2}):(\d{2})[,.](\d{3})""").find(value) ?: return null
    val (hour, minute, second, millis) = match.destructured
    // For example, 01:02:03,456 gives ((1×60+2)×60+3)×1000+456 = 3723456 ms.
    return ((hour.toLong() * 60 + minute.toLong()) * 60 + second.toLong()) * 1000 + millis.toLong()
}

fun parseSubtitleFile(content: String): List<SubtitleCue> {
    // Carriage returns are removed first so that CRLF files split correctly; lines containing only
    // whitespace also count as separators.
    return content.replace("\r", "").split(Regex("\\n\\s*\\n")).mapNotNull { block ->
        val lines = block.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val timeIndex = lines.indexOfFirst { it.contains(" --> ") }
        // Any lines before the timing line, such as a counter, are ignored. A block with no text
        // after its timing line is skipped.
        if (timeIndex < 0 || timeIndex + 1 >= lines.size) return@mapNotNull null
        val times = lines[timeIndex].split(" --> ")
        if (times.size < 2) return@mapNotNull null
        val start = parseSubtitleTime(times[0]) ?: return@mapNotNull null
        // Only the part before the first space is parsed, so settings after the end time do not
        // break parsing.
        val end = parseSubtitleTime(times[1].trim().substringBefore(' ')) ?: return@mapNotNull null
        // The cues keep the file's order unsorted and have no word timings.
        SubtitleCue(start, end, lines.drop(timeIndex + 1).joinToString(" "))
    }
}
