/*
 * Wraps viewModel.toggleIntensiveListening as a no-argument function object, forwarding each
 * invocation.
 */
package com.jalnono.laoxueng

/** 切换精听模式。 */
private class ToggleIntensiveListeningAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleIntensiveListening()
    }
}
