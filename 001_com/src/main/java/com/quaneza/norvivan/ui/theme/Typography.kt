/*
 * Builds the app's Material 3 type scale on Manrope, loaded from shared compose resources at
 * weights 400 to 800. norvivanTypography builds one FontFamily with manrope(), then passes each of
 * the fifteen styles of a default Typography through withFamily. withFamily swaps the family and
 * can override weight and letter spacing, while keeping sizes and line heights. Display and
 * headline roles get negative tracking, and the other roles keep default spacing. Both public
 * functions are @Composable because the Font resources resolve during composition.
 */
package com.quaneza.norvivan.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import norvivan.shared.generated.resources.Res
import norvivan.shared.generated.resources.manrope_400
import norvivan.shared.generated.resources.manrope_500
import norvivan.shared.generated.resources.manrope_600
import norvivan.shared.generated.resources.manrope_700
import norvivan.shared.generated.resources.manrope_800
import org.jetbrains.compose.resources.Font

// Typo Manrope, partagee : chargee via Res.font.* (commonMain), poids 400 a 800.
// On ne touche qu'au schema (familles, poids, tracking) ; tailles/couleurs heritees
// du Typography par defaut.
@Composable
fun manrope(): FontFamily = FontFamily(
    Font(Res.font.manrope_400, FontWeight.Normal),
    Font(Res.font.manrope_500, FontWeight.Medium),
    Font(Res.font.manrope_600, FontWeight.SemiBold),
    Font(Res.font.manrope_700, FontWeight.Bold),
    Font(Res.font.manrope_800, FontWeight.ExtraBold),
)

// letterSpacing en sp : titres denses (negatif), le reste garde l'espacement par defaut.
@Composable
fun norvivanTypography(): Typography {
    // All fifteen styles share one family, and each Font entry maps a weight, so
    // FontWeight.ExtraBold selects manrope_800.
    val f = manrope()
    // The defaults supply every size and line height that withFamily leaves untouched.
    val b = Typography()
    // For example, displayLarge keeps its default size but becomes ExtraBold with -1.0 sp
    // tracking. bodyMedium changes only its family, because a null weight and null tracking fall
    // back to the base values.
    return Typography(
        displayLarge = b.displayLarge.withFamily(f, FontWeight.ExtraBold, tracking = (-1.0f)),
        displayMedium = b.displayMedium.withFamily(f, FontWeight.ExtraBold, tracking = (-0.8f)),
        displaySmall = b.displaySmall.withFamily(f, FontWeight.Bold, tracking = (-0.5f)),
        headlineLarge = b.headlineLarge.withFamily(f, FontWeight.ExtraBold, tracking = (-0.5f)),
        headlineMedium = b.headlineMedium.withFamily(f, FontWeight.ExtraBold, tracking = (-0.4f)),
        headlineSmall = b.headlineSmall.withFamily(f, FontWeight.Bold, tracking = (-0.2f)),
        titleLarge = b.titleLarge.withFamily(f, FontWeight.Bold),
        titleMedium = b.titleMedium.withFamily(f, FontWeight.Bold),
        titleSmall = b.titleSmall.withFamily(f, FontWeight.Bold),
        bodyLarge = b.bodyLarge.withFamily(f),
        bodyMedium = b.bodyMedium.withFamily(f),
        bodySmall = b.bodySmall.withFamily(f),
        labelLarge = b.labelLarge.withFamily(f, FontWeight.SemiBold),
        labelMedium = b.labelMedium.withFamily(f, FontWeight.SemiBold),
        labelSmall = b.labelSmall.withFamily(f, FontWeight.Medium),
    )
}

// Applique la famille (+ poids/tracking optionnels) en conservant le reste du style.
private fun TextStyle.withFamily(
    f: FontFamily,
    weight: FontWeight? = null,
    tracking: Float? = null,
): TextStyle = copy(
    fontWeight = weight ?: fontWeight,
    fontFamily = f,
    letterSpacing = tracking?.sp ?: letterSpacing,
)
