/*
 * Builds the app's Material 3 theme from a light and a dark color scheme, a set of rounded shapes
 * and a composable wrapper. NorvivanTheme passes the light scheme, those shapes and
 * norvivanTypography() to MaterialTheme, then sets a default text style for everything composed
 * inside it. Composables in the content lambda read these values through
 * MaterialTheme.colorScheme, shapes and typography.
 */
package com.quaneza.norvivan.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light scheme handed to MaterialTheme; its tertiary role reuses Norvivan.Emerald700, so theme and
 * palette share that shade, and every surfaceContainer tier from Lowest to Highest is set here
 * rather than left at Material's defaults.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF16934A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3F5DF),
    onPrimaryContainer = Color(0xFF0F2E1C),
    secondary = Color(0xFF4F6354),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD2E8D4),
    onSecondaryContainer = Color(0xFF0C1F13),
    tertiary = Norvivan.Emerald700,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFB4F0E2),
    onTertiaryContainer = Color(0xFF00201A),
    background = Color(0xFFF4FBF6),
    onBackground = Color(0xFF0F2E1C),
    surface = Color(0xFFFBFEFC),
    onSurface = Color(0xFF0F2E1C),
    surfaceVariant = Color(0xFFDCE5DB),
    onSurfaceVariant = Color(0xFF414941),
    outline = Color(0xFF717970),
    outlineVariant = Color(0xFFC1C9BF),
    surfaceContainer = Color(0xFFEAF0EA),
    surfaceContainerHigh = Color(0xFFE4EAE4),
    surfaceContainerHighest = Color(0xFFDEE4DE),
    surfaceContainerLow = Color(0xFFF0F5F0),
    surfaceContainerLowest = Color.White,
)

// Schéma sombre ; NorvivanTheme applique toujours le schéma clair.
private val Dark = darkColorScheme(
    primary = Norvivan.Green300,
    onPrimary = Color(0xFF00391B),
    primaryContainer = Color(0xFF005229),
    onPrimaryContainer = Color(0xFF9AF8B6),
    secondary = Color(0xFFB6CCB9),
    onSecondary = Color(0xFF223527),
    secondaryContainer = Color(0xFF384B3D),
    onSecondaryContainer = Color(0xFFD2E8D4),
    tertiary = Color(0xFF82D5C3),
    onTertiary = Color(0xFF00382E),
    tertiaryContainer = Color(0xFF005144),
    onTertiaryContainer = Color(0xFFB4F0E2),
    background = Color(0xFF0F1511),
    onBackground = Color(0xFFDEE4DE),
    surface = Color(0xFF0F1511),
    onSurface = Color(0xFFDEE4DE),
    surfaceVariant = Color(0xFF414941),
    onSurfaceVariant = Color(0xFFC1C9BF),
    outline = Color(0xFF8B9389),
    outlineVariant = Color(0xFF414941),
    surfaceContainer = Color(0xFF1B211C),
    surfaceContainerHigh = Color(0xFF262B26),
    surfaceContainerHighest = Color(0xFF303631),
    surfaceContainerLow = Color(0xFF171D18),
    surfaceContainerLowest = Color(0xFF0A0F0B),
)

/**
 * Corner radii grow from small to large as 10, 16 and 22 dp; extraSmall and extraLarge are not
 * passed, so they keep Material 3's default values.
 */
private val NorvivanShapes = androidx.compose.material3.Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp)   // coins arrondis
)

/**
 * Root wrapper for screen content: anything composed in the content lambda that reads
 * MaterialTheme.colorScheme, shapes or typography gets Light, NorvivanShapes and
 * norvivanTypography().
 */
@Composable
fun NorvivanTheme(
    dark: Boolean = false,
    content: @Composable () -> Unit,
) {
    // toujours en clair ; le paramètre dark est ignoré
    MaterialTheme(colorScheme = Light, shapes = NorvivanShapes, typography = norvivanTypography()) {
        // This must sit inside MaterialTheme so that typography resolves to norvivanTypography() and
        // not the default; a Text with no style then draws as bodyMedium.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.bodyMedium) {
            // A nested MaterialTheme or CompositionLocalProvider inside content can still override
            // these colors, shapes or the default text style, but only for its own subtree.
            content()
        }
    }
}
