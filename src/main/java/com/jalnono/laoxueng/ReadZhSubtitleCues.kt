package com.jalnono.laoxueng

import android.content.Context
import android.net.Uri
import com.jalnono.laoxueng.subtitle.SubtitleCue
import com.jalnono.laoxueng.subtitle.parseSubtitleFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readZhSubtitleCues(context: Context, zhSubtitleUri: Uri): List<SubtitleCue> {
    return withContext(Dispatchers.IO) {
        // Any exception while opening or reading is swallowed here, so an unreadable URI yields an
        // empty list.
        val subtitleContent = runCatching {
            // First try to read as a content URI (typical for Android file pickers)
            context.contentResolver.openInputStream(zhSubtitleUri)?.bufferedReader()?.use { reader ->
                reader.readText()
            } ?: run {
                // If that fails, try to read as a file URI (typical for some file managers)
                zhSubtitleUri.path?.let { path ->
                    val file = File(path)
                    // The plain-file fallback runs only when openInputStream returns null; if it
                    // throws, the whole read ends.
                    if (file.exists()) {
                        file.readText()
                    } else {
                        null
                    }
                }
            }
        }.getOrNull()
        subtitleContent?.let { parseSubtitleFile(it) } ?: emptyList()
    }
}
