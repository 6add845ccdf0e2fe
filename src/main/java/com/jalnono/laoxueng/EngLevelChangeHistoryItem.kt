/*
 * One English-level change record. Every field is nullable and defaults to null, so a JSON key
 * that is missing reads as null.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class EngLevelChangeHistoryItem(
    @SerializedName("from_eng_level_id") val fromEngLevelId: Int? = null,
    @SerializedName("to_eng_level_id") val toEngLevelId: Int? = null,
    @SerializedName("change_type") val changeType: String? = null,
    @SerializedName("accuracy_snapshot") val accuracySnapshot: Double? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
