/*
 * Wraps viewModel.reanalyzeCurrentVideo as a no-argument function object, forwarding each
 * invocation.
 */
package com.jalnono.laoxueng

/** 重新分析当前视频。 */
private class ReanalyzeCurrentVideoAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.reanalyzeCurrentVideo()
    }
}
