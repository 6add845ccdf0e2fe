/*
 * Paging metadata whose snake_case JSON keys map through Gson; the declared defaults are zero
 * counts and page 1 of 1.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class EngLevelPagination(
    val total: Int = 0,
    @SerializedName("per_page") val perPage: Int = 0,
    @SerializedName("current_page") val currentPage: Int = 1,
    @SerializedName("last_page") val lastPage: Int = 1,
)
