/*
 * Wraps the top-level requestAudioExit as a no-argument function, passing the exit guard, view
 * model and context captured at construction on each call.
 */
package com.jalnono.laoxueng

import android.content.Context
import com.jalnono.laoxueng.util.DoublePressExit

/** 从音频界面返回，连按两次退出。 */
private class RequestAudioExitAction(
    private val exitGuard: DoublePressExit,
    private val viewModel: MainViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        requestAudioExit(exitGuard, viewModel, context)
    }
}
