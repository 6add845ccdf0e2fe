/*
 * Loads every listening sentence from the JSON at jsonUri by calling loadListeningSentences with
 * null as its third argument.
 */
package com.jalnono.laoxueng

import android.content.Context
import android.net.Uri
import com.jalnono.laoxueng.listening.ListeningSentence
import com.jalnono.laoxueng.listening.loadListeningSentences

internal suspend fun loadAllSentences(context: Context, jsonUri: Uri): List<ListeningSentence> {
    return loadListeningSentences(context, jsonUri, null)
}
