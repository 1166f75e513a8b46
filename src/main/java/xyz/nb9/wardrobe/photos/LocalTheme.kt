/*
 * Wraps content in MaterialTheme with the default dark or light color scheme, replacing only its
 * primary color when themeColor is given.
 */
package xyz.nb9.wardrobe.photos

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun LocalTheme(themeColor: Color?, darkMode: Boolean, content: @Composable () -> Unit) {
    val scheme = if (darkMode) darkColorScheme() else lightColorScheme()
    MaterialTheme(colorScheme = themeColor?.let { scheme.copy(primary = it) } ?: scheme, content = content)
}
