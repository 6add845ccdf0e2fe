package com.jalnono.laoxueng

/**
 * APK 下载信息数据类
 *
 * 用于描述应用 APK 的下载信息
 * 包含下载地址、文件大小和 SHA-256 校验值
 *
 * @property url APK 的下载地址
 * @property size APK 文件大小（字节）
 * @property sha256 APK 的 SHA-256 哈希值
 */
data class ApkInfo(
    val url: String,
    val size: Long,
    val sha256: String
)
