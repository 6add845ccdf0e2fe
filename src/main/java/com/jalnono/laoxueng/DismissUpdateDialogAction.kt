/*
 * Wraps viewModel.dismissUpdateDialog as a no-argument function object, forwarding each
 * invocation.
 */
package com.jalnono.laoxueng

/** 关闭更新弹窗。 */
private class DismissUpdateDialogAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUpdateDialog()
    }
}
