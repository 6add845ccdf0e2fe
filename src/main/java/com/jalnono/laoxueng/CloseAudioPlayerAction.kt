/*
 * Wraps viewModel.closeAudioPlayer as a no-argument function object, forwarding each invocation.
 */
package com.jalnono.laoxueng

/** 关闭音频播放器。 */
private class CloseAudioPlayerAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeAudioPlayer()
    }
}
