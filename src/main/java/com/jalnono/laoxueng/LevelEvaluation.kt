/*
 * Level evaluation result read by Gson, with SerializedName mapping snake_case keys to camelCase
 * properties.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so JSON fields that are absent keep these values.
 */
data class LevelEvaluation(
    val evaluated: Boolean = false,
    @SerializedName("level_changed") val levelChanged: Boolean = false,
    @SerializedName("change_type") val changeType: String? = null,
    @SerializedName("from_eng_level_id") val fromEngLevelId: Int? = null,
    @SerializedName("to_eng_level_id") val toEngLevelId: Int? = null,
    val accuracy: Double? = null
)
