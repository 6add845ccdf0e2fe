/*
 * One English level: a numeric id plus level_name from JSON.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class EngLevel(
    val id: Int,
    @SerializedName("level_name") val levelName: String
)
