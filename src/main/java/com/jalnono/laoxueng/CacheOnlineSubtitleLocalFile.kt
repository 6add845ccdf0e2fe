/*
 * Caches a remote subtitle in filesDir, named from the kind's prefix, the URL's hashCode and the
 * kind's extension, so an already cached URL is returned without downloading.
 */
package com.jalnono.laoxueng

import java.io.File
import java.io.FileOutputStream
import java.net.URL

internal fun cacheOnlineSubtitleLocalFile(
    kind: MainViewModel.SubtitleKind,
    remoteSubtitleUrl: String,
    model: MainViewModel
): File? {
    try {
        val fileName = kind.filePrefix + remoteSubtitleUrl.hashCode() + kind.fileExt
        val localFile = File(model.context.filesDir, fileName)
        if (!localFile.exists()) {
            // 先写入临时文件，成功后再重命名为正式文件。
            val tmpFile = File(model.context.filesDir, "$fileName.tmp")
            URL(remoteSubtitleUrl).openStream().use { input ->
                FileOutputStream(tmpFile).use { output -> input.copyTo(output) }
            }
            // A failed rename deletes the temp file and returns null; any exception is printed and
            // also ends in null.
            if (!tmpFile.renameTo(localFile)) {
                tmpFile.delete()
                return null
            }
        }
        return localFile
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}
