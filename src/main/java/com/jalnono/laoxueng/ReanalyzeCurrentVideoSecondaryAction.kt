/*
 * Makes the same viewModel.reanalyzeCurrentVideo call as ReanalyzeCurrentVideoAction, but as a
 * separate function object.
 */
package com.jalnono.laoxueng

/** 重新分析当前视频。 */
private class ReanalyzeCurrentVideoSecondaryAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.reanalyzeCurrentVideo()
    }
}
