/*
 * Holds one lazily created on-disk video cache and builds the Media3 pieces that use it: a
 * cache-backed data source factory and a load control with long buffers. The same cache instance
 * is shared by every factory and by clearCache. Creating and clearing the cache are synchronized
 * on the object, so only one SimpleCache is opened for the directory.
 */
package com.jalnono.laoxueng

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl

import java.io.File

@OptIn(UnstableApi::class)
object VideoCacheManager {
    /**
     * The final L turns the last multiplication into a Long; the earlier Int products stay within
     * Int range, giving 107374182400 bytes.
     */
    private const val CACHE_SIZE = 100 * 1024 * 1024 * 1024L // 100GB 最大缓存
    private var cache: SimpleCache? = null

    @Synchronized
    fun getCache(context: Context): SimpleCache {
        if (cache == null) {
            val cacheDir = File(context.cacheDir, "video_cache")
            val evictor = LeastRecentlyUsedCacheEvictor(CACHE_SIZE)
            // 使用 StandaloneDatabaseProvider 管理缓存索引
            val databaseProvider = StandaloneDatabaseProvider(context)
            cache = SimpleCache(cacheDir, evictor, databaseProvider)
        }
        return cache!!
    }

    @Synchronized
    fun clearCache(context: Context): Long {
        val cache = getCache(context)
        // The size is read before removal, so the return value is the number of bytes cached
        // before clearing.
        val size = cache.cacheSpace
        // 移除所有缓存资源
        cache.keys.toList().forEach { key ->
            cache.removeResource(key)
        }
        return size
    }

    /**
     * Each call returns a new factory, but all of them share the single cache from getCache.
     */
    fun getCacheDataSourceFactory(context: Context): CacheDataSource.Factory {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
        
        val defaultDataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
        
        return CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(defaultDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun createLoadControl(): DefaultLoadControl {
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                30000,  // minBufferMs (30秒)
                300000, // maxBufferMs (300秒)
                1000,   // bufferForPlaybackMs (1秒)
                2000    // bufferForPlaybackAfterRebufferMs (2秒)
            )
            // 保留已播放的数据作为后退缓冲区 (120秒)
            .setBackBuffer(120000, true)
            // 优先按缓冲时长而非大小阈值判断
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }
}
