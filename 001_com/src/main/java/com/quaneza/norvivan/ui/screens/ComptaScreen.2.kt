package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.ui.components.KpiCard
import com.quaneza.norvivan.ui.components.WeightedGrid
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.Totaux

@Composable
private fun SmallAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Clipping comes before background and clickable so the fill and the ripple stay inside the
    // circle. Padding comes after clickable, so it counts as part of the touch area.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .border(1.dp, Glass.line, CircleShape)
            .background(Glass.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon gets no content description because the label next to it already names the
        // action.
        Icon(icon, null, tint = Glass.accentDeep, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(5.dp))
        Text(label, style = MaterialTheme.typography.labelMedium, color = Glass.ink)
    }
}

@Composable
private fun Totals(t: Totaux, tN1: Totaux, modifier: Modifier = Modifier, cols: Int) {
    // Grid cell indices follow the declaration order of Categorie.entries.
    val cats = Categorie.entries
    // Two columns or fewer uses the phone layout, with the global card stacked above a grid of
    // exactly cats.size cells. Wider layouts put the global total inside the grid, so that grid
    // gets one extra cell.
    if (cols <= 2) {
        // téléphone : CA GLOBAL en tête, puis les catégories en grille 2 par ligne
        Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            KpiCard("CA Global", t.global, Norvivan.green700, Modifier.fillMaxWidth(), comparison = tN1.global, invertDelta = true)
            WeightedGrid(cats.size, 2) { i, m -> TotalsCategory(cats, t, tN1, i, m) }
        }
    } else {
        // tablette : CA GLOBAL + les catégories dans une grille de cols colonnes
        WeightedGrid(cats.size + 1, cols, modifier) { i, m -> TotalsCategoryWide(cats, t, tN1, i, m) }
    }
}
