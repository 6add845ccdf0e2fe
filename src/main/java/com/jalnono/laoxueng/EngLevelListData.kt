/*
 * Holds one page of levels plus optional pagination; absent fields default to an empty list and
 * null.
 */
package com.jalnono.laoxueng

data class EngLevelListData(
    val items: List<EngLevel> = emptyList(),
    val pagination: EngLevelPagination? = null,
)
