package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Imputation
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.evolution
import com.quaneza.norvivan.util.eurRond
import com.quaneza.norvivan.util.pct

@Composable
private fun BoxWithConstraintsScope.tileContent(
    moisN0: Double,
    moisN1: Double,
    exN0: Double,
    exN1: Double,
    pastille: @Composable (Taille) -> Unit,
    couleur: Color,
    imp: Imputation,
) {
    // Below 230 dp the tier is always NORMALE, since GRANDE needs at least 260 dp.
    val etroite = maxWidth < 230.dp

    val largeurTuile = maxWidth
    // Palier de taille selon la hauteur et la largeur disponibles.
    val taille = when {
        // GEANTE is tested first because its thresholds also satisfy GRANDE.
        maxHeight >= 300.dp && maxWidth >= 380.dp -> Taille.GEANTE
        maxHeight >= 170.dp && maxWidth >= 260.dp -> Taille.GRANDE
        else -> Taille.NORMALE
    }
    val grande = taille != Taille.NORMALE
    val geante = taille == Taille.GEANTE
    // Dimensions selon le palier.
    val paddingExterne = when { geante -> 24.dp; grande -> 16.dp; else -> 12.dp }
    val boite = when { geante -> 52.dp; grande -> 38.dp; else -> 30.dp }
    val tailleIcone = when { geante -> 30.dp; grande -> 21.dp; else -> 17.dp }
    val espaceIcone = when { geante -> 14.dp; grande -> 10.dp; else -> 8.dp }
    val reserve = when { geante -> 48.dp; grande -> 32.dp; else -> 24.dp }
    val espaceColonnes = when { geante -> 14.dp; grande -> 8.dp; else -> 3.dp }
    val styleLabel = when {
        geante -> MaterialTheme.typography.headlineSmall
        grande -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.labelLarge
    }
    val styleEx = when {
        geante -> MaterialTheme.typography.titleMedium
        grande -> MaterialTheme.typography.labelMedium
        else -> MaterialTheme.typography.labelSmall
    }
    // The floor of 1.0 prevents a division by zero when both months are 0, and both bars are then
    // empty. With 500 and 1000, the bars fill 0.5 and 1.0.
    val maxMois = maxOf(moisN0, moisN1).coerceAtLeast(1.0)
    // Infos Exercice affichées en 1, 2 ou 3 lignes selon la largeur réelle
    val delta = exN0 - exN1
    // A zero difference is shown in the rising colour.
    val cDelta = if (delta >= 0) Norvivan.up else Norvivan.down
    val evoEx = evolution(exN0, exN1)
    // When evolution gives null, no percentage is shown. Only non-negative values get an explicit
    // "+".
    val evoTexte = evoEx?.let { "${if (it >= 0) "+" else ""}${pct(it)}" }
    val deltaTexte = "${if (delta >= 0) "+" else ""}${eurRond(delta)}"
    val gauche1 = buildAnnotatedString {
        withStyle(SpanStyle(color = Glass.inkSoft)) { append("Exercice : ") }
        withStyle(SpanStyle(color = Glass.ink, fontWeight = FontWeight.Bold)) { append(eurRond(exN0)) }
        withStyle(SpanStyle(color = Glass.inkSoft)) { append(" / N-1 : ") }
        withStyle(SpanStyle(color = Glass.inkSoft, fontWeight = FontWeight.SemiBold)) { append(eurRond(exN1)) }
    }
    val droite1 = deltaTexte + (evoTexte?.let { " ($it)" }.orEmpty())
    val density = LocalDensity.current
    // The reserve equals twice the outer padding (24, 32 or 48 dp), and 8 dp matches the spacer
    // between the two texts. A 240 dp wide tile is NORMALE, so it leaves 240 - 24 - 8 = 208 dp,
    // converted to px to compare with the measured widths.
    val dispo = with(density) { (largeurTuile - reserve - 8.dp).toPx() }
    val mesure = rememberTextMeasurer()
    // Both parts are measured with the styles they are drawn with, the right one in bold, so the
    // fit test matches the rendering.
    val unelig = mesure.measure(gauche1, styleEx).size.width +
        mesure.measure(droite1, styleEx.copy(fontWeight = FontWeight.Bold)).size.width <= dispo
    val gauche2 = buildAnnotatedString {
        withStyle(SpanStyle(color = Glass.inkSoft)) { append("Exercice : ") }
        withStyle(SpanStyle(color = Glass.ink, fontWeight = FontWeight.Bold)) { append(eurRond(exN0)) }
    }
    // Only tried when one line does not fit. Only the first lines are compared, because "N-1" and
    // the percentage move to the second line.
    val deuxlig = !unelig && mesure.measure(gauche2, styleEx).size.width +
        mesure.measure(deltaTexte, styleEx.copy(fontWeight = FontWeight.Bold)).size.width <= dispo
    val string = when {
        unelig -> gauche1
        deuxlig -> buildAnnotatedString {
            append(gauche2)
            withStyle(SpanStyle(color = Glass.inkSoft)) { append("\nN-1 : ") }
            withStyle(SpanStyle(color = Glass.inkSoft, fontWeight = FontWeight.SemiBold)) { append(eurRond(exN1)) }
        }
        else -> buildAnnotatedString {
            withStyle(SpanStyle(color = Glass.inkSoft)) { append("Exercice\n") }
            withStyle(SpanStyle(color = Glass.ink, fontWeight = FontWeight.Bold)) { append(eurRond(exN0)) }
            withStyle(SpanStyle(color = Glass.inkSoft)) { append("\nN-1 : ") }
            withStyle(SpanStyle(color = Glass.inkSoft, fontWeight = FontWeight.SemiBold)) { append(eurRond(exN1)) }
        }
    }
    // Mirrors the line breaks chosen for the left text. Outside one-line mode the percentage gets
    // its own line, which is why the right text allows two lines.
    val s3 = if (unelig) droite1 else deltaTexte + (evoTexte?.let { "\n$it" }.orEmpty())
    Column(
        Modifier.fillMaxSize().padding(paddingExterne),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Rangée 1 : icône, libellé, pastille.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(boite)
                    .clip(RoundedCornerShape(9.dp))
                    .background(couleur.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    iconFor(imp.code),
                    contentDescription = null,
                    tint = couleur,
                    modifier = Modifier.size(tailleIcone),
                )
            }
            Spacer(Modifier.width(espaceIcone))
            Text(
                imp.label, color = Glass.ink, modifier = Modifier.weight(1f),
                fontWeight = if (grande) FontWeight.Bold else null,
                overflow = TextOverflow.Ellipsis, maxLines = 1, style = styleLabel,
            )
            // En largeur étroite, la pastille passe en bas de la tuile.
            if (!etroite) pastille(taille)
        }
        // Rangée 2 : deux barres N0 / N-1, mises à l'échelle entre elles.
        Column(verticalArrangement = Arrangement.spacedBy(espaceColonnes)) {
            CompareBar("N0", moisN0, (moisN0 / maxMois).toFloat(), couleur, Glass.ink, FontWeight.ExtraBold, taille)
            CompareBar("N-1", moisN1, (moisN1 / maxMois).toFloat(), Glass.inkSoft.copy(alpha = 0.35f), Glass.inkSoft, FontWeight.SemiBold, taille)
        }
        // Rangée 3 : Exercice / N-1 et écart / évolution selon la place.
        Row(verticalAlignment = Alignment.Bottom) {
            // Three lines match the longest layout chosen above.
            Text(
                string, Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis, maxLines = 3, style = styleEx,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                s3, color = cDelta, textAlign = TextAlign.End, maxLines = 2,
                style = styleEx.copy(fontWeight = FontWeight.Bold),
            )
        }
        // En largeur étroite : pastille sous les infos Exercice.
        if (etroite) pastille(taille)
    }
}
