/*
 * Declares the main server's endpoints, which DictionaryService turns into a live client bound to
 * its base URL. Every call is a suspend function, so it must run inside a coroutine. Calls that
 * return a bare model give back the decoded body and throw on a non-2xx status. Calls wrapped in
 * Response return the status and error body for the caller to check. Signed-in endpoints take the
 * whole Authorization header value on each call, so no token is kept here.
 */
package com.jalnono.laoxueng

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface DictionaryApi {
    @POST("api/words/lookup-meaning-b")
    suspend fun lookupWord(@Body request: WordRequest): WordResponse

    @POST("api/words/lookup-context")
    suspend fun lookupWordContext(@Body request: ContextLookupRequest): ContextLookupResponse

    /**
     * Null filters are left out of the query string, so an omitted filter lists videos whatever
     * that attribute is.
     */
    @GET("api/videos")
    suspend fun getVideoList(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("eng_level_id") engLevelId: Int? = null,
        @Query("has_audio") hasAudio: Int? = null,
        @Query("has_json_subtitle") hasJsonSubtitle: Int? = null
    ): VideoListResponse

    /**
     * The id is put into the path, so 42 requests api/videos/42.
     */
    @GET("api/videos/{id}")
    suspend fun getVideoDetail(@Path("id") id: Int): VideoItem

    // app接口 - 检查版本更新
    @GET("api/app/check-update")
    suspend fun checkUpdate(
        @Query("app_key") appKey: String,
        @Query("current_version_code") currentVersionCode: Int,
        @Query("channel") channel: String
    ): UpdateCheckResponse

    // 认证接口 - 用户注册
    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    // 认证接口 - 用户登录
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    // 获取英文水平列表
    @GET("api/eng-levels")
    suspend fun getEngLevels(): EngLevelResponse

    @GET("api/myuser")
    suspend fun getMyuser(@Header("Authorization") authorization: String): Response<MyuserResponse>

    @PUT("api/myuser/profile")
    suspend fun updateMyuserProfile(
        @Header("Authorization") authorization: String,
        @Body request: UpdateMyuserProfileRequest
    ): Response<MyuserResponse>

    /**
     * Called without page arguments, this asks for the first page of ten entries.
     */
    @GET("api/user-eng-level/history")
    suspend fun getUserEngLevelHistory(
        @Header("Authorization") authorization: String,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 10
    ): Response<EngLevelHistoryResponse>

    // 登出
    @POST("api/logout")
    suspend fun logout(@Header("Authorization") authorization: String): Response<LogoutResponse>

    @GET("api/subtitle-segments/recommend")
    suspend fun recommendSubtitleSegment(@Header("Authorization") authorization: String): Response<SubtitleSegmentRecommendResponse>

    /**
     * This reuses the recommend response model, so a segment fetched by id is decoded the same way
     * as a recommended one.
     */
    @GET("api/subtitle-segments/{id}")
    suspend fun getSubtitleSegment(@Header("Authorization") authorization: String, @Path("id") id: Int): Response<SubtitleSegmentRecommendResponse>

    @POST("api/quiz-questions/answer")
    suspend fun answerQuizQuestion(@Header("Authorization") authorization: String, @Body request: QuizAnswerRequest): Response<QuizAnswerResponse>

    @GET("api/answer-records/recent")
    suspend fun getRecentAnswerRecords(@Header("Authorization") authorization: String): Response<AnswerRecordsRecentResponse>

}
