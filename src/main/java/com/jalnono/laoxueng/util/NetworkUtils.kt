/*
 * Reports whether the active network is connected, using the deprecated activeNetworkInfo API.
 */
package com.jalnono.laoxueng.util

import android.content.Context
import android.net.ConnectivityManager

/** 当前是否有已连接的网络；查词前先检查，离线时直接提示。 */
@Suppress("DEPRECATION")
fun isNetworkAvailable(context: Context): Boolean {
    // Returns false when the service is missing or is not a ConnectivityManager.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    // A null activeNetworkInfo counts as offline.
    return manager.activeNetworkInfo?.isConnected == true
}
