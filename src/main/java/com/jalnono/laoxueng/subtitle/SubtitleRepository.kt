/*
 * Reads subtitle text from a URI and turns it into cue lists for English and Chinese. Both loaders
 * read on the IO dispatcher and return an empty list instead of null. English tries JSON first,
 * then plain subtitles; Chinese picks one format based on the English JSON URI.
 */
package com.jalnono.laoxueng.subtitle

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL

fun readSubtitleContent(context: Context, uri: Uri?): String? {
    if (uri == null) return null
    val uriString = uri.toString()
    if (uriString.isBlank()) return null
    // http(s) URIs are downloaded and other URIs go through the content resolver; only a null from
    // that falls back to reading uri.path as a file. Any exception makes the whole result null.
    return runCatching {
        when {
            uri.scheme == "http" || uri.scheme == "https" -> URL(uri.toString()).openStream().bufferedReader().use { it.readText() }
            else -> context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        } ?: uri.path?.let { path ->
            File(path).takeIf { it.exists() }?.readText()
        }
    }.getOrNull()
}

suspend fun loadEnglishCues(context: Context, jsonSubtitleUri: Uri?, subtitleUri: Uri?): List<SubtitleCue> {
    return withContext(Dispatchers.IO) {
        val jsonSub = readSubtitleContent(context, jsonSubtitleUri)?.let { parseWhisperJson(it) }
        // A null or empty JSON result falls back to the plain subtitle file.
        val result = if (!jsonSub.isNullOrEmpty()) jsonSub else {
            readSubtitleContent(context, subtitleUri)?.let { parseSubtitleFile(it) }
        }
        
        result ?: emptyList()
    }
}

suspend fun loadChineseCues(context: Context, zhSubtitleUri: Uri?, zhJsonSubtitleUri: Uri? = null, englishJsonUri: Uri? = null): List<SubtitleCue> {
    return withContext(Dispatchers.IO) {
        // If English was JSON, Chinese also should be JSON
        val useJson = englishJsonUri != null && englishJsonUri.toString().isNotBlank()
        val zhJson = if (useJson) {
            readSubtitleContent(context, zhJsonSubtitleUri)?.let { parseWhisperJson(it, 40) }
        } else null

        // In JSON mode zhSubtitleUri is never read, so a failed JSON read yields an empty list.
        val result = if (useJson) zhJson else {
            readSubtitleContent(context, zhSubtitleUri)?.let { parseSubtitleFile(it) }
        }

        result ?: emptyList()
    }
}
