package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.ui.Load
import com.quaneza.norvivan.ui.components.WeightedGrid
import com.quaneza.norvivan.ui.theme.GlassCard

// Glass card holding the search grid, the filter row and the loading error, if any.
@Composable
private fun ComptaScreenGlassCard(
    narrow: Boolean,
    exStart: Int,
    mois: MutableState<String>,
    pointageConnu: Boolean,
    offset: MutableState<Int>,
    nonPointesSeuls: MutableState<Boolean>,
    recherche: MutableState<String>,
    brut: Load<BanqueDonnees>,
    nonPointes: Int,
    periode: MutableState<String>
) {
    GlassCard(padding = 10.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ligne 1 : grille de 7 cellules, sur 2 colonnes en mode étroit.
            WeightedGrid(7, if (narrow) 2 else 7, gap = 8.dp, stretch = false) { i, m ->
                comptaScreenSearch(recherche, i, m)
            }
            // Ligne 2 : flux horizontal (les chips passent à la ligne suivante si nécessaire).
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                // Passing the FlowRow scope lets the filter chips become direct children of this
                // row, so they wrap onto new lines together instead of sitting inside one nested
                // block.
                comptaScreenFilters(exStart, pointageConnu, narrow, nonPointes, offset, mois, periode, recherche, nonPointesSeuls, this)
            }
            // Shown only while brut.error is non-null; otherwise nothing is emitted and the card
            // ends at the filter row.
            brut.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium) }
        }
    }
}

// === LazyList items ===
@Composable
private fun LazyItemScope.ComptaHeaderItem(header: @Composable () -> Unit) {
    header()
}

@Composable
private fun LazyItemScope.ComptaFiltresItem(filtres: @Composable () -> Unit) {
    // Only the filters get the 12 dp horizontal inset; the header item is emitted with no padding.
    Column(Modifier.padding(horizontal = 12.dp)) { filtres() }
}
