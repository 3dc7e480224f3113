/*
 * Gives cards and screens their shared look through a Modifier extension, a full-window backdrop
 * and a Column card. The extension puts shadow, clip, background and border on one shape, and the
 * colours come from Glass. The shadow is applied before clip, so the clip does not cut it off.
 * Background and border follow the same outline.
 */
package com.quaneza.norvivan.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Surface de carte de l'application : ombre verte, coins arrondis, fond opaque, bordure fine. */
fun Modifier.glass(shape: Shape, elevation: Dp = 4.dp, color: Color = Glass.card): Modifier =
    shadow(
        elevation,
        shape,
        ambientColor = Glass.shadowColor.copy(alpha = 0.18f),
        spotColor = Glass.shadowColor.copy(alpha = 0.22f),
    )
        .clip(shape)
        .background(color, shape)
        .border(1.dp, Glass.line, shape)

/** Fond plein écran derrière la connexion et la coque. */
@Composable
fun GlassBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Glass.background)) { content() }
}

/** Carte [glass] avec sa marge intérieure. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding is chained after glass, so it insets the content inside the border and background.
    // Size or spacing in the caller's modifier acts outside the card.
    Column(modifier.glass(Glass.shape).padding(padding), content = content)
}
