/*
 * Shows the most recent dossiers of the current exercice, fetched through app.api.listDossiers
 * with the exercice start and end dates. The loaded list is sorted newest first and cut to 100
 * rows, and this list feeds both layouts. The available width picks the layout: cards on narrow
 * screens, a table with the COLS_MODIFS columns otherwise. Tapping a card or a row stores that
 * dossier in local state, which opens a detail dialog until it is dismissed.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.ui.LocalApp
import com.quaneza.norvivan.ui.components.Col
import com.quaneza.norvivan.ui.components.Cols
import com.quaneza.norvivan.ui.components.DossierTable
import com.quaneza.norvivan.ui.components.DossierDialog
import com.quaneza.norvivan.ui.components.DossierCard
import com.quaneza.norvivan.ui.components.PageHeader
import com.quaneza.norvivan.ui.rememberLoad
import com.quaneza.norvivan.ui.theme.GlassCard
import com.quaneza.norvivan.util.exerciceBounds
import com.quaneza.norvivan.util.exerciceYear

// ═══════════════════════════════════════════════════════════════════════════
//  Derniers dossiers — mobile : liste en cartes ; poste : grille des 100 plus récents
// ═══════════════════════════════════════════════════════════════════════════
private val COLS_MODIFS: List<Col> =
    listOf(Cols.date, Cols.societe, Cols.client, Cols.numAtt, Cols.interv, Cols.etat, Cols.montant, Cols.imputation)

@Composable
fun ModificationsScreen() {
    val app = LocalApp.current
    // The bounds come from the year that exerciceYear returns, and ex is also passed to
    // rememberLoad as one of its keys next to app.
    val ex = exerciceBounds(exerciceYear())
    val load = rememberLoad(app, emptyList<Dossier>(), ex) {
        app.api.listDossiers(DossierFilter(ex.du, ex.au))
    }
    // Keyed on load.data, so the sort and cut run again only when new data arrives. Example: two
    // dossiers on the same date with numAttachement 12 and 7 give 12 first. With fewer than 100
    // dossiers, all are kept.
    val rows = remember(load.data) {
        load.data
            .sortedWith(compareByDescending<Dossier> { it.date }.thenByDescending { it.numAttachement })
            .take(100)
    }
    // Null means no dialog is shown, and both layouts set this same state.
    var dialog by remember { mutableStateOf<Dossier?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Example: a maxWidth of 600 dp shows cards, and 1024 dp shows the table.
        val narrow = maxWidth < 760.dp
        Column(Modifier.fillMaxSize()) {
            PageHeader("Derniers dossiers", "les 100 plus récents de l'exercice", onBack = { app.back() })
            if (load.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (narrow) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by id keeps each card's identity across reloads, and Compose throws
                    // if two rows share an id.
                    items(rows, key = { it.id }) { d ->
                        DossierCard(d, onClick = { dialog = d })
                    }
                }
            } else {
                GlassCard(Modifier.fillMaxSize().padding(12.dp), padding = 0.dp) {
                    DossierTable(rows, COLS_MODIFS, null, onClick = { dialog = it })
                }
            }
        }
    }
    // The dialog is declared after the layout, so it is drawn over it, and dismissing it clears
    // the state.
    dialog?.let { d -> DossierDialog(d, onDismiss = { dialog = null }) }
}
