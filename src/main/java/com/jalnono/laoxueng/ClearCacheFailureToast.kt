/*
 * Shows a toast with the failure prefix followed by the exception message.
 */
package com.jalnono.laoxueng

private fun clearCacheFailureToast(vm: MainViewModel, e: Exception) =
    vm.toast("清除失败: ${e.message}")
