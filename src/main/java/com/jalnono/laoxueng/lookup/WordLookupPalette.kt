package com.jalnono.laoxueng.lookup

import androidx.compose.ui.graphics.Color

/** 查词面板的文本、强调色、加载指示与关闭按钮颜色；contextText 可为空。 */
class WordLookupPalette(
    val primaryText: Color,
    val secondaryText: Color,
    val accent: Color,
    val loading: Color,
    val closeTint: Color,
    val contextText: Color? = null
)
