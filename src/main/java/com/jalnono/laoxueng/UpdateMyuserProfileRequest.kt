/*
 * Carries the chosen English level id, which Gson serializes under the eng_level_id key.
 */
package com.jalnono.laoxueng

import com.google.gson.annotations.SerializedName

data class UpdateMyuserProfileRequest(
    @SerializedName("eng_level_id") val engLevelId: Int
)
