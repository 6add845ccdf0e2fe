/*
 * Wraps content in a Material 3 light color scheme with the app's primary and secondary colors;
 * all other roles keep the library defaults.
 */
package com.jalnono.laoxueng.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Primary = Color(0xFF3F6FD8)
private val Secondary = Color(0xFFF2B33D)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Primary, secondary = Secondary),
        content = content
    )
}
