package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.util.eurRond

@Composable
private fun CompareBar(
    label: String,
    valeur: Double,
    fraction: Float,
    barre: Color,
    texte: Color,
    poids: FontWeight?,
    taille: Taille = Taille.NORMALE
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label width is fixed for each size so that stacked rows line up their bars.
        Text(
            label,
            modifier = Modifier.width(if (taille == Taille.GEANTE) 44.dp else if (taille == Taille.GRANDE) 30.dp else 26.dp),
            color = Glass.inkSoft,
            style = when (taille) {
                Taille.GEANTE -> MaterialTheme.typography.titleSmall
                Taille.GRANDE -> MaterialTheme.typography.labelMedium
                Taille.NORMALE -> MaterialTheme.typography.labelSmall
            }
        )
        // weight(1f) gives the track whatever width the fixed label and the value leave. Clipping
        // before the background rounds both the track and the fill.
        Box(
            Modifier
                .weight(1f)
                .height(if (taille == Taille.GEANTE) 14.dp else if (taille == Taille.GRANDE) 9.dp else 6.dp)
                .clip(CircleShape)
                .background(Glass.background)
        ) {
            // The fraction is clamped to 0..1, so a value above its reference (1.3) fills the
            // whole track instead of overflowing, and a negative one leaves it empty.
            Box(
                Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(barre)
            )
        }
        Spacer(Modifier.width(if (taille == Taille.GEANTE) 14.dp else 8.dp))
        // The amount stays on one line. A null poids keeps the default weight.
        Text(
            eurRond(valeur), color = texte, fontSize = when (taille) {
                Taille.GEANTE -> 26.sp
                Taille.GRANDE -> 16.sp
                Taille.NORMALE -> 13.sp
            }, fontWeight = poids, maxLines = 1
        )
    }
}
