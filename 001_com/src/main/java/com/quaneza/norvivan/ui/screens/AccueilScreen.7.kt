package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.ui.Load
import com.quaneza.norvivan.ui.components.Evolution
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.util.Totaux
import com.quaneza.norvivan.util.eur
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number
import kotlin.math.roundToInt

// En-tête du chiffre d'affaires du mois : total, évolution vs N-1, chargement et pastilles.
@Composable
private fun EnTeteChiffreAffaires(
    jour: LocalDate,
    t: Totaux,
    narrow: Boolean,
    courant: Load<Totaux>,
    tN1: Totaux,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The month label is looked up by the 1-based month number.
        Text(
            "Chiffre d'affaires · ${Referentiel.moisLabels[jour.month.number]} ${jour.year}",
            style = MaterialTheme.typography.titleSmall, color = Glass.inkSoft,
        )
        // A single line keeps large amounts from wrapping. Narrow layouts drop to 28sp.
        Text(
            t.global.eur, fontSize = if (narrow) 28.sp else 36.sp,
            fontWeight = FontWeight.ExtraBold, color = Glass.accentDeep,
            letterSpacing = (-1).sp, maxLines = 1,
        )
        // The change is always measured against the prior-year global total.
        Box(
            Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.85f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) { Evolution(t.global, tN1.global) }
        // The bar shows only while the current totals are loading. The totals in t stay on screen
        // meanwhile.
        if (courant.loading) {
            LinearProgressIndicator(
                modifier = Modifier.width(160.dp),
                color = Glass.accent,
                trackColor = Glass.accent.copy(alpha = 0.15f),
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Toutes les pastilles de référentiel (même type par couleur).
            t.parType.forEach { (code, v) ->
                val label = Referentiel.ressourceLabels[code] ?: code
                // The occupancy rate is a fraction shown as a rounded percent, for example 0.734
                // gives " · taux 73 %". A code with no rate gets no suffix, an unknown code shows
                // its raw code as the label, and Slate500 is the fallback colour.
                AccueilChip(
                    "$label ${v.eur}" +
                        (t.tauxOccupation[code]?.let { " · taux ${(it * 100).roundToInt()} %" }.orEmpty()),
                    Referentiel.ressourceGroup[code] ?: Color.Slate500,
                )
            }
            // These two chips always follow the per-type chips, whatever their amounts.
            AccueilChip("Invités ${t.invites.eur}", Color(0xFF0E7C66))
            AccueilChip("Tourisme ${t.touristique.eur}", Color(0xFF7C4A03))
            if (t.close) AccueilChip("Clôturé", Glass.ok)
        }
    }
}
