package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.Load
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.GlassCard
import com.quaneza.norvivan.util.Totaux
import com.quaneza.norvivan.util.eur

@Composable
private fun Totals(t: Totaux, tN1: Totaux, modifier: Modifier = Modifier, cols: Int = 5) {
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(Glass.accent),
        )
        // The start padding equals the accent bar's 3.dp width, so tiles begin just right of the
        // bar.
        LazyVerticalGrid(
            columns = GridCells.Fixed(cols),
            modifier = Modifier.padding(start = 3.dp, top = 12.dp),
        ) {
            items(tiles(t, tN1)) { tile ->
                KpiTile(tile.title, tile.value, tile.color, tile.deltaVsN1)
            }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.ComptaContent(
    t: Totaux,
    tN1: Totaux,
    brut: Load<List<Dossier>>,
    rows: List<Dossier>,
    lectureSeule: Boolean,
    app: AppState,
    offset: MutableState<Int>,
    periode: MutableState<ComptaPeriode>,
    pointageConnu: Boolean,
    nonPointes: Int,
    nonPointesSeuls: MutableState<Boolean>,
    recherche: MutableState<String>,
    exStart: Int,
    mois: MutableState<Int>,
    dialog: MutableState<String?>,
    actions: (Dossier, String, String?) -> Unit,
    selectedId: MutableState<String?>,
) {
    // Below this width everything scrolls in a single list
    val narrow = maxWidth < 760.dp

    val header: @Composable () -> Unit = {
        ComptaHeader(
            lectureSeule = lectureSeule,
            app = app,
            offset = offset,
            periode = periode,
            pointageConnu = pointageConnu,
            narrow = narrow,
            nonPointes = nonPointes,
            nonPointesSeuls = nonPointesSeuls,
        )
    }
    val filtres: @Composable () -> Unit = {
        FiltreBar(
            narrow = narrow,
            brut = brut,
            recherche = recherche,
            exStart = exStart,
            pointageConnu = pointageConnu,
            nonPointes = nonPointes,
            offset = offset,
            mois = mois,
            periode = periode,
            nonPointesSeuls = nonPointesSeuls,
        )
    }

    if (narrow) {
        // The item builder is recreated only when t, tN1, brut or rows change. Other values reach
        // the list only through the captured header and filtres lambdas.
        val content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit = remember(t, tN1, brut, rows) {
            {
                item { header() }
                item { filtres() }
                item { Totals(t, tN1) }
                when {
                    // Loading takes precedence over an error. In both cases the rows still render
                    // below the status line.
                    brut.loading -> item { Text("Chargement des écritures…", color = Glass.inkSoft) }
                    brut.error != null -> item { Text("Erreur : ${brut.error}", color = MaterialTheme.colorScheme.error) }
                }
                // Lazy list keys must be unique. A dossier with no id falls back to numero plus
                // dateFacture, so two id-less dossiers sharing both would get the same key.
                items(rows, key = { it.id ?: (it.numero + it.dateFacture) }) { d ->
                    CompactRow(d = d, onClick = { dialog.value = d.id })
                }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
            content = content,
        )
    } else {
        Column(Modifier.fillMaxSize()) {
            header()
            // weight(1f) gives this column the height left under the header, which lets the
            // GlassCard's own weight fill whatever the filters and totals leave.
            Column(
                Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                filtres()
                Totals(t, tN1, cols = 5)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${rows.size} dossier(s) · total ${eur(rows.sumOf { it.montantHT })}",
                        style = MaterialTheme.typography.labelLarge,
                        color = Glass.ink,
                    )
                    Text("  ·  double-clic pour ouvrir la fiche", style = MaterialTheme.typography.labelMedium, color = Glass.inkSoft)
                    if (brut.loading) {
                        LinearProgressIndicator(Modifier.padding(start = 12.dp).width(120.dp), color = Glass.accent)
                    }
                }
                GlassCard(Modifier.weight(1f).fillMaxWidth(), padding = 0.dp) {
                    // When pointage is known, each dossier is a card with pointer and depointer
                    // actions. Otherwise the plain écriture grid is shown and only opens the
                    // fiche.
                    if (pointageConnu) {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(1),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Same key rule as the narrow list, so a dossier keeps its item state
                            // when switching layouts.
                            items(rows, key = { it.id ?: (it.numero + it.dateFacture) }) { d ->
                                DossierCard(
                                    d = d,
                                    selected = selectedId.value == d.id,
                                    onClick = { selectedId.value = if (selectedId.value == d.id) null else d.id },
                                    onPointer = { done, row -> actions(d, if (done) "pointer" else "depointer", row) },
                                    onModifier = { dialog.value = d.id },
                                )
                            }
                        }
                    } else {
                        EcritureGrid(rows, onRowDoubleClick = { dialog.value = it.id }, modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}
