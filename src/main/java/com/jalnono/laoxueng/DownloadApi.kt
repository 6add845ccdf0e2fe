/*
 * Declares the download server's endpoints, which DictionaryService serves with either the regular
 * client or the short-timeout client.
 */
package com.jalnono.laoxueng

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface DownloadApi {
    @POST("download")
    suspend fun downloadVideo(@Body request: DownloadRequest): Response<DownloadResponse>
    
    @POST("download/chinese-subtitle")
    suspend fun downloadChineseSubtitle(@Body request: DownloadRequest): Response<ChineseSubtitleResponse>
    
    /**
     * The leading slash resolves against the host root, dropping any path in the base URL.
     */
    @GET("/health/proxy")
    suspend fun checkHealth(): Response<HealthResponse>
    
    @POST("task/reanalyze")
    suspend fun reanalyzeVideo(@Body request: ReanalyzeRequest): Response<ReanalyzeResponse>
}
