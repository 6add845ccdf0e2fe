/*
 * Adapts viewModel.setWatermark to a one-Boolean function type, passing the flag through
 * unchanged.
 */
package com.jalnono.laoxueng

/** 设置水印开关。 */
private class SetWatermarkAction(
    private val viewModel: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setWatermark(enabled)
    }
}
