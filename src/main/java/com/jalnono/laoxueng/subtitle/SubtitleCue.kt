package com.jalnono.laoxueng.subtitle

/** 单个字幕条目（一个句子级字幕 cue） */
data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    /** 对应 Whisper 片段中的 words，可为空 */
    val words: List<SubtitleWord> = emptyList(),
)
