/*
 * Wraps capture screen content in Material 3 with the stock dark color scheme, with no other
 * customisation.
 */
package io.republik.cordova.plugins.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The capture screens' theme: Material 3, dark, as the screens draw light controls on a camera preview. */
@Composable
fun AndroidTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
