/*
 * Shows the cleared size in MB only when above zero, otherwise a generic message.
 */
package com.jalnono.laoxueng

private fun clearCacheSuccessToast(vm: MainViewModel, mb: Long) =
    vm.toast(if (mb > 0) "已清除缓存 ${mb}MB" else "缓存已清除")
