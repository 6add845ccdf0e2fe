package com.jalnono.laoxueng

// 定义视频数据类
data class RecentVideo(
    val videoId: Int? = null,
    val uri: String, // 视频地址（Uri的字符串表示）
    val audioUrl: String? = null, // 有声模式音频地址
    val name: String, // 视频名称
    val enTitle: String? = null,
    val zhTitle: String? = null,
    val thumbUrl: String? = null,
    val level: String? = null,
    val subtitleUri: String? = null, // 字幕文件URI
    val jsonSubtitleUri: String? = null, // JSON字幕文件URI
    val zhSubtitleUri: String? = null,
    val zhJsonSubtitleUri: String? = null,
    val youtubeUrl: String? = null,
    val timestamp: Long = System.currentTimeMillis(), // 添加的时间戳
    val playbackPosition: Long = 0, // 播放进度
    val audioPlaybackPosition: Long = 0, // 有声模式播放进度
    val listeningMode: String = ListeningEntryMode.EXTENSIVE.value
)
