package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * The logged-in user's profile. Every field is nullable, so a reply missing any of them still
 * parses; the flat level names are read before the nested level objects.
 */
data class MyuserResponse(
    val username: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("eng_level_id") val engLevelId: Int? = null,
    @SerializedName("eng_level_name") val engLevelName: String? = null,
    @SerializedName("eng_level") val engLevel: EngLevel? = null,
    @SerializedName("system_eng_level_name") val systemEngLevelName: String? = null,
    @SerializedName("system_eng_level") val systemEngLevel: EngLevel? = null,
    val error: String? = null
)
