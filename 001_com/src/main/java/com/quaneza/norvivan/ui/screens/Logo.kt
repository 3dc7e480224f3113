/*
 * Draws the brand mark and the full logo with Jetpack Compose. LogoMark layers a Canvas (green
 * background, darker corner triangle, translucent stroke, white drop) under a white Text, inside a
 * Box clipped to a rounded square, with every length scaled from the requested size. Logo picks a
 * layout from LogoSize and passes the enum's mark value to LogoMark, so resizing a layout means
 * changing that value.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.ui.theme.Glass
import kotlin.math.cos
import kotlin.math.sin

/**
 * Logo Norvivan — marque « Ca ».
 * Icône = « Ca » blanc en gras sur fond vert, avec une goutte blanche.
 * Lockup = la même marque carrée + wordmark « Norvivan » + baseline.
 * Ce composant dessine l'icône en Canvas.
 */
private val VertLogo = Color(0xFF16A34A)
private val VertLogoFonce = Color(0xFF0F7A3B)

/** La marque carrée « Ca » seule. */
@Composable
fun LogoMark(size: Dp) {
    // The raw dp number drives the sp text sizes below: a 40 dp mark gets 17.6 sp text, -1 sp
    // letter spacing and a 20 sp line height, so the text follows font scaling while the Canvas
    // does not.
    val s = size.value
    // Shadow and clip share one rounded shape whose radius is 30% of the side, 12 dp for a 40 dp
    // mark, so changing one alone would mismatch the outlines.
    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(size * 0.3f),
                ambientColor = VertLogo.copy(alpha = 0.3f),
                spotColor = VertLogo.copy(alpha = 0.4f),
            )
            .clip(RoundedCornerShape(size * 0.3f)),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Canvas sizes are in pixels, so every point below is a fraction of w or h.
            val w = this.size.width
            val h = this.size.height
            // Fond vert uni.
            drawRect(color = VertLogo)
            // Diagonale assombrie (profondeur).
            val diag = Path().apply {
                // Triangle from the right edge at 38% height to the bottom-right corner, then to
                // the bottom edge at 38% width.
                moveTo(w, h * 0.38f); lineTo(w, h); lineTo(w * 0.38f, h); close()
            }
            drawPath(diag, color = VertLogoFonce.copy(alpha = 0.55f))
            // Courbe blanche semi-transparente.
            val courbe = Path().apply {
                // Open polyline, stroked only, 4.5% of w wide with rounded caps and joins.
                moveTo(w * 0.16f, h * 0.84f)
                lineTo(w * 0.40f, h * 0.70f)
                lineTo(w * 0.56f, h * 0.76f)
                lineTo(w * 0.84f, h * 0.56f)
            }
            drawPath(
                courbe,
                color = Color.White.copy(alpha = 0.55f),
                style = Stroke(width = w * 0.045f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // Goutte blanche.
            val r = w * 0.085f
            // The drop's centre sits upper right at 78% width and 27% height, with a radius of
            // 8.5% of width.
            val cx = w * 0.78f
            val cy = h * 0.27f
            // -35° en radians.
            val a = -0.6108652381980153
            val goutte = Path().apply {
                // The tip is 2.1 radii above the centre; the line then meets the circle at -35°,
                // exactly where the arc starts, so forceMoveTo false keeps one contour without a
                // gap.
                moveTo(cx, cy - r * 2.1f)
                lineTo(cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat())
                // The 250° sweep runs clockwise on screen from -35° to 215°, upper left of the
                // circle, and close() joins that point back to the tip.
                arcTo(
                    Rect(center = Offset(cx, cy), radius = r),
                    startAngleDegrees = -35f,
                    sweepAngleDegrees = 250f,
                    forceMoveTo = false,
                )
                close()
            }
            drawPath(goutte, color = Color.White)
        }
        // Le « Ca » blanc est dessiné par-dessus via un Text.
        Text(
            "Ca",
            modifier = Modifier.align(Alignment.TopStart).padding(start = size * 0.13f, top = size * 0.08f),
            color = Color.White,
            fontSize = (s * 0.44f).sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-(s * 0.025f)).sp,
            lineHeight = (s * 0.5f).sp,
        )
    }
}

/** Tailles de logo adaptées à leur contexte. */
enum class LogoSize(val mark: Dp) {
    /** Marque + nom, empilés. */
    Rail(mark = 42.dp),

    /** Marque + wordmark + baseline, côte à côte. */
    Grand(mark = 40.dp),
}

/**
 * Logo Norvivan complet : marque « Ca » + wordmark « Norvivan » + baseline.
 */
@Composable
fun Logo(size: LogoSize = LogoSize.Grand) {
    // Rail stacks the mark above an 11 sp name with a 4 dp gap; Grand is the default.
    when (size) {
        LogoSize.Rail -> Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LogoMark(size.mark)
            Text(
                "Norvivan",
                color = Glass.ink,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        // A 12 dp gap separates the mark from a column holding the 26 sp name and a 12 sp baseline
        // in the darker green.
        LogoSize.Grand -> Row(verticalAlignment = Alignment.CenterVertically) {
            LogoMark(size.mark)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    "Norvivan",
                    color = Glass.ink,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.5).sp,
                    lineHeight = 28.sp,
                )
                Text(
                    "by Studio Exemple",
                    color = VertLogoFonce,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
