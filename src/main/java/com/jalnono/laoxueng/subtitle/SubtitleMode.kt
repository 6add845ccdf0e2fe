package com.jalnono.laoxueng.subtitle

/** 字幕显示模式 */
enum class SubtitleMode { NONE, ENGLISH, CHINESE }
