package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.Load
import com.quaneza.norvivan.ui.components.Col
import com.quaneza.norvivan.ui.components.DossierTable
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.util.Totaux
import com.quaneza.norvivan.util.eur

private val COLS = listOf(
    Col("pointe", "Ptg", 52.dp),
    Col("id", "Dossier", 110.dp),
    Col("client", "Client", 185.dp),
    Col("description", "Description", 300.dp),
    Col("commercial", "Commercial", 160.dp),
    Col("produit", "Produit", 150.dp),
    Col("dateCloture", "Date clôt.", 110.dp),
    Col("montantHT", "Montant HT", 125.dp),
)

@Composable
private fun totalsItem(t: Totaux, tN1: Totaux, item: LazyItemScope) {
    Totals(t, tN1, Modifier.padding(horizontal = 12.dp), 2)
}

@Composable
private fun summaryItem(rows: List<Dossier>, item: LazyItemScope) {
    val count = rows.size
    // Empty rows show "0 dossier(s)" with a zero total.
    val montantHT = rows.sumOf { it.montantHT }
    Text(
        "$count dossier(s) · ${eur(montantHT)}",
        Modifier.padding(horizontal = 14.dp),
        Glass.ink,
        style = MaterialTheme.typography.labelLarge,
    )
}

private fun dossierKey(dossier: Dossier): Any = dossier.id

/**
 * The remember calls have no keys, so the lambdas keep the selectedId and dialog states from the
 * first composition; callers must pass the same state objects on every recomposition. The pinned
 * width of 52.dp when pointage is unknown equals the width of the first column.
 */
@Composable
private fun ColumnScope.dossierCardContent(
    pointageConnu: Boolean,
    rows: List<Dossier>,
    selectedId: MutableState<String>,
    actions: @Composable (Dossier) -> Unit,
    dialog: MutableState<Dossier?>,
) = DossierTable(
    rows = rows,
    cols = COLS,
    selectedId = selectedId.value,
    onSelect = remember { { dossier: Dossier -> selectedId.value = dossier.id } },
    pinnedWidth = if (pointageConnu) 100.dp else 52.dp,
    actions = { dossier -> actions(dossier) },
    onOpen = remember { { dossier: Dossier -> selectedId.value = dossier.id; dialog.value = dossier } },
)

private fun LazyListScope.comptaItems(
    brut: Load<Dossier>,
    rows: List<Dossier>,
    header: @Composable () -> Unit,
    filtres: @Composable () -> Unit,
    t: Totaux,
    tN1: Totaux,
    dialog: MutableState<Dossier?>,
    actions: @Composable (Dossier) -> Unit,
) {
    item { headerItem(header, this) }
    item { filtersItem(filtres, this) }
    item { totalsItem(t, tN1, this) }
    // The loading line only adds a row, so the summary and any rows already present still show
    // during loading.
    if (brut.loading) item { Text("Chargement…", Modifier.padding(16.dp), Glass.muted) }
    item { summaryItem(rows, this) }
    // Keys are dossier ids, so ids must be unique within rows; LazyColumn rejects duplicate keys.
    // Stable keys keep each card's state when rows are filtered or reordered.
    items(rows, key = { dossierKey(it) }) { dossier ->
        DossierCard(dossier, actions, { dialog.value = dossier })
    }
}
