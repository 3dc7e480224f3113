package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.ui.Load
import com.quaneza.norvivan.ui.components.Donut
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.Totaux
import kotlinx.datetime.LocalDate

// The content of the glass card that shows the totals, the curve and the donut.
// Members used here but declared elsewhere in this file:
//   @Composable private fun chiffresContent(jour: LocalDate, t: Totaux, narrow: Boolean, courant: Load, tN1: Totaux)
//   @Composable private fun courbeContent(cumulN: List<Double>, cumulN1: List<Double>, narrow: Boolean, jour: LocalDate, m: Modifier)
//   @Composable private fun donutCenter(t: Totaux, donut: BoxScope)

/** Contenu de la card verre : chiffres + courbe + donut. Étroit → empilé ; large → 3 colonnes. */
@Composable
private fun ColumnScope.accueilGlassContent(
    narrow: Boolean,
    large: Boolean,
    jour: LocalDate,
    t: Totaux,
    tN1: Totaux,
    courant: Load,
    cumulN: List<Double>,
    cumulN1: List<Double>,
) {
    // The curve takes its Modifier from the caller because the stacked layout needs full width
    // while the row needs a weight.
    val chiffres: @Composable () -> Unit = { chiffresContent(jour, t, narrow, courant, tN1) }
    val courbe: @Composable (Modifier) -> Unit = { m -> courbeContent(cumulN, cumulN1, narrow, jour, m) }
    // When narrow, the donut is never shown, even if large is true.
    if (narrow) {
        chiffres()
        Spacer(Modifier.height(16.dp))
        courbe(Modifier.fillMaxWidth())
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
            // The numbers and the curve split the row's remaining width 1.1 to 1, after the fixed
            // 120 dp donut and the 28 dp gaps.
            Box(Modifier.weight(1.1f)) { chiffres() }
            courbe(Modifier.weight(1f))
            if (large) {
                // One slice per Categorie, in enum order, sized by that category's total.
                Donut(Categorie.entries.map { Norvivan.categorie(it) to t[it] }, 120.dp, 12.dp) { donutCenter(t, this) }
            }
        }
    }
}
