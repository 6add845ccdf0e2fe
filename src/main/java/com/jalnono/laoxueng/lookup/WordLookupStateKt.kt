package com.jalnono.laoxueng.lookup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope

@Composable
fun rememberWordLookupState(
    scope: CoroutineScope,
    pausePlayback: () -> Unit,
    resumePlayback: () -> Unit
): WordLookupState {
    val context = LocalContext.current
    // The state keeps the application context, so it never holds on to an Activity.
    val appContext = context.applicationContext
    // The state is built only once, so it calls through these refs to reach the latest lambdas.
    val currentPause by rememberUpdatedState(pausePlayback)
    val currentResume by rememberUpdatedState(resumePlayback)

    // A different scope passed later is ignored; the first one is kept.
    return remember {
        WordLookupState(
            scope = scope,
            appContext = appContext,
            pausePlayback = { currentPause() },
            resumePlayback = { currentResume() }
        )
    }
}
