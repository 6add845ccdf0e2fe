/*
 * Wraps viewModel.clearCache as a no-argument function object, forwarding each invocation.
 */
package com.jalnono.laoxueng

/** 清理缓存。 */
private class ClearCacheAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearCache()
    }
}
