/*
 * Response envelope; levels reads data.items, falling back to an empty list when data is null.
 */
package com.jalnono.laoxueng

/** 接口统一外壳：字段统一在 data 对象下 */
data class EngLevelResponse(
    val code: Int? = null,
    val message: String? = null,
    val data: EngLevelListData? = null,
) {
    val levels: List<EngLevel>
        get() = data?.items ?: emptyList()
}
