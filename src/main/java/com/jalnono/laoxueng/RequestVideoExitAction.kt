/*
 * Wraps the top-level requestVideoExit as a no-argument function, passing the exit guard, view
 * model, context and activity captured at construction on each call, in that order.
 */
package com.jalnono.laoxueng

import android.content.Context
import androidx.activity.ComponentActivity
import com.jalnono.laoxueng.util.DoublePressExit

/** 从视频界面返回，连按两次退出。 */
private class RequestVideoExitAction(
    private val exitGuard: DoublePressExit,
    private val viewModel: MainViewModel,
    private val context: Context,
    private val activity: ComponentActivity
) : () -> Unit {
    override fun invoke() {
        requestVideoExit(exitGuard, viewModel, context, activity)
    }
}
