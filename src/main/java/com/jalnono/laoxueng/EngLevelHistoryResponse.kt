/*
 * A page of level-change history plus the current level. Every field has a default, so keys
 * missing from the JSON keep values such as total 0 and page 1.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class EngLevelHistoryResponse(
    @SerializedName("eng_level_id") val engLevelId: Int? = null,
    @SerializedName("current_level_name") val currentLevelName: String? = null,
    val history: List<EngLevelChangeHistoryItem>? = null,
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("per_page") val perPage: Int = 10,
    @SerializedName("last_page") val lastPage: Int = 1
)
