package com.jalnono.laoxueng

import android.content.Context
import android.net.Uri

import com.jalnono.laoxueng.listening.ListeningSentence
import com.jalnono.laoxueng.listening.loadListeningSentences

/** 从 JSON 字幕或普通字幕加载精听句子。 */
suspend fun loadIntensiveListeningSentences(
    context: Context,
    jsonSubtitleUri: Uri?,
    subtitleUri: Uri?,
): List<ListeningSentence> = loadListeningSentences(
    context,
    jsonSubtitleUri,
    subtitleUri,
)
