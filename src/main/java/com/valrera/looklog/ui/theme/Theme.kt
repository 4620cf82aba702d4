/*
 * Wraps content in a MaterialTheme whose color scheme follows the dark-mode flag, or the
 * wallpaper-based dynamic schemes when that is enabled on Android 12 or later. Both fixed schemes
 * share the mint primary and amber tertiary. Outside preview mode it also colors the status bar
 * with the chosen primary and sets the icon contrast after each composition.
 */
package com.valrera.looklog.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * All three container roles share one gray with white content, and the layers step up from
 * background 121212 to surface 1E1E1E to surfaceVariant 252525.
 */
private val DarkColorScheme = darkColorScheme(
    primary = MintGreen,
    onPrimary = White,
    primaryContainer = Color(0xFF4B4B4B),
    onPrimaryContainer = White,
    secondary = LightMintGreen,
    onSecondary = TextPrimary,
    secondaryContainer = Color(0xFF4B4B4B),
    onSecondaryContainer = White,
    tertiary = Amber500,
    onTertiary = TextPrimary,
    tertiaryContainer = Color(0xFF4B4B4B),
    onTertiaryContainer = White,
    background = Color(0xFF121212),
    onBackground = White,
    surface = Color(0xFF1E1E1E),
    onSurface = White,
    surfaceVariant = Color(0xFF252525),
    onSurfaceVariant = White,
    error = Color(0xFFCF6679),
    onError = White
)

/**
 * Containers, background and surface are all white, so surfaceVariant (GreenGray200) is the only
 * tinted layer.
 */
private val LightColorScheme = lightColorScheme(
    primary = MintGreen,
    onPrimary = White,
    primaryContainer = White,
    onPrimaryContainer = TextPrimary,
    secondary = LightMintGreen,
    onSecondary = White,
    secondaryContainer = White,
    onSecondaryContainer = TextPrimary,
    tertiary = Amber500,
    onTertiary = TextPrimary,
    tertiaryContainer = White,
    onTertiaryContainer = TextPrimary,
    background = White,
    onBackground = TextPrimary,
    surface = White,
    onSurface = TextPrimary,
    surfaceVariant = MintGreenLight,
    onSurfaceVariant = TextPrimary,
    error = Color(0xFFFF6666),
    onError = White
)

@Composable
fun LookLogTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false, // 关闭动态颜色，强制使用薄荷绿主题
    content: @Composable () -> Unit
) {
    // The dynamic branch is checked first but dynamicColor defaults to false; with true on API 30
    // it falls through to the fixed dark or light scheme.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    val view = LocalView.current
    // In preview tools the view's context may not be an Activity, so skipping this keeps the cast
    // below from throwing.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar color follows a change of
        // darkTheme.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.primary.toArgb()
            // True asks for dark icons, so the light theme gets dark icons over the mint bar and
            // the dark theme gets light ones.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
