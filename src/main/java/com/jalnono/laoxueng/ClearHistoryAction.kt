/*
 * Wraps viewModel.clearHistory as a no-argument function object, forwarding each invocation.
 */
package com.jalnono.laoxueng

/** 清空历史记录。 */
private class ClearHistoryAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearHistory()
    }
}
