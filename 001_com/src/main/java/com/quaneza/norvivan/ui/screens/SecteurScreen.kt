/*
 * Lists the dossiers of one imputation code for a chosen month and exercice, with per-category
 * totals, and lets users allowed to edit toggle attestation receipt and create dossiers.
 * SecteurScreen checks access, then keeps month, year offset, selection and open dialog as state
 * keyed on the code. It turns them into a period for rememberLoad, whose result feeds both Totals
 * and either a card list or a table depending on width. Receipt toggles go through toggleRecu, and
 * new or opened dossiers share one DossierDialog.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.LocalApp
import com.quaneza.norvivan.ui.rememberLoad
import com.quaneza.norvivan.ui.components.Col
import com.quaneza.norvivan.ui.components.Cols
import com.quaneza.norvivan.ui.components.DossierCard
import com.quaneza.norvivan.ui.components.DossierDialog
import com.quaneza.norvivan.ui.components.DossierTable
import com.quaneza.norvivan.ui.components.EmptyState
import com.quaneza.norvivan.ui.components.KpiCard
import com.quaneza.norvivan.ui.components.MonthChips
import com.quaneza.norvivan.ui.components.PageHeader
import com.quaneza.norvivan.ui.components.Segmented
import com.quaneza.norvivan.ui.components.WeightedGrid
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.GlassCard
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.Totaux
import com.quaneza.norvivan.util.exerciceYear
import com.quaneza.norvivan.util.monthBounds
import com.quaneza.norvivan.util.today
import com.quaneza.norvivan.util.totaux

import kotlinx.datetime.number

/**
 * Column order for the wide table only; the narrow card list does not use it.
 */
private val COLS: List<Col> = listOf(
    Cols.societe, Cols.client, Cols.numDossier, Cols.date, Cols.numDevis,
    Cols.numAtt, Cols.appareil, Cols.interv, Cols.numCde, Cols.etat, Cols.montant
)

@Composable
fun SecteurScreen(code: String) {
    val app = LocalApp.current
    val user = app.user
    val imp = Referentiel.imputation(code)
    // An unknown code or a user without viewing rights gets only this message, and nothing below
    // runs.
    if (imp == null || !Can.voirImputation(user, code)) {
        EmptyState("Imputation non autorisée")
        return
    }
    // Keying on code resets month, year, selection and dialog when the screen is shown for another
    // code. The month starts at today's month number, which also indexes moisLabels.
    var mois by remember(code) { mutableStateOf(today().month.number) }
    // Offset from the current exercice, matching the Segmented index: 0 is N0 and 1 is N-1. For
    // example, annee 1 with mois 3 asks monthBounds for month 3 of exerciceYear() - 1.
    var annee by remember(code) { mutableStateOf(0) }
    var selectedId by remember(code) { mutableStateOf<String?>(null) }
    var dialog by remember(code) { mutableStateOf<Dossier?>(null) }
    val periode = monthBounds(exerciceYear() - annee, mois)
    // Starts with an empty list and fetches only this code's dossiers between the period bounds;
    // code and periode are passed as load keys.
    val load = rememberLoad(app, emptyList(), code, periode) {
        app.api.listDossiers(DossierFilter(periode.du, periode.au, listOf(code)))
    }
    val rows = load.data
    // Totals are recomputed only when a different rows list arrives, not on every recomposition.
    val t = remember(rows) { totaux(rows) }
    val editable = app.peutEditer(code)
    // Selection is held by id, so after a reload the highlight is found again in the new rows. If
    // that id is gone, selected is null and no row is highlighted.
    val selected = rows.firstOrNull { it.id == selectedId }
    // Null when the user cannot edit. The table then reserves a 0 dp action column, and cards get
    // no actions.
    val recuAction: (@Composable (Dossier) -> Unit)? = if (editable) {
        { d ->
            FilledTonalIconToggleButton(
                checked = d.attRecuLe != null,
                onCheckedChange = { toggleRecu(app, d) },
                colors = IconButtonDefaults.filledTonalIconToggleButtonColors(
                    containerColor = Color.White.copy(alpha = 0.7f),
                    contentColor = Glass.inkSoft,
                    checkedContainerColor = Glass.accent,
                    checkedContentColor = Color.White
                )
            ) { Icon(Icons.Outlined.CheckCircle, "Reçu") }
        }
    } else null

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 700 dp the screen uses cards and two KPI columns; otherwise it uses the table and
        // five.
        val mobile = maxWidth < 700.dp
        Column(Modifier.fillMaxSize()) {
            PageHeader(
                imp.label,
                Referentiel.moisLabels[mois] + " · exercice " + if (annee == 0) "N0" else "N-1",
                onBack = { app.back() }
            ) { Segmented(listOf("N0", "N-1"), annee) { annee = it; selectedId = null } }
            MonthChips(mois, { mois = it; selectedId = null }, mobile, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
            if (load.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            load.error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }

            if (mobile) {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item { Totals(t, cols = 2) }
                    // Shown only once loading ends, so "Aucun dossier" does not flash while the
                    // fetch is running.
                    if (rows.isEmpty() && !load.loading) item { EmptyState("Aucun dossier") }
                    // Keying by id keeps item identity stable across reloads.
                    items(rows, key = { it.id }) { d ->
                        DossierCard(d, onClick = { dialog = d }, actions = recuAction?.let { action -> @Composable { action(d) } })
                    }
                }
            } else {
                Totals(t, Modifier.padding(horizontal = 12.dp), cols = 5)
                Spacer(Modifier.padding(3.dp))
                Text(
                    "${rows.size} dossier(s) · double-clic pour ouvrir la fiche",
                    Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = Glass.inkSoft
                )
                GlassCard(
                    Modifier.weight(1f).fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 12.dp),
                    padding = 0.dp
                ) {
                    // A single click only selects. A double click selects and also opens the
                    // dossier in the dialog.
                    DossierTable(
                        rows = rows,
                        cols = COLS,
                        selectedId = selected?.id,
                        onClick = { selectedId = it.id },
                        actionsWidth = if (editable) 56.dp else 0.dp,
                        actions = recuAction,
                        onDoubleClick = { selectedId = it.id; dialog = it }
                    )
                }
            }
        }

        if (editable) FloatingActionButton(
            onClick = { dialog = Dossier.nouveau(code, today()) },
            shape = RoundedCornerShape(20.dp),
            containerColor = Glass.accent,
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp)
        ) { Icon(Icons.Outlined.Add, "Nouveau") }
    }

    // Both new and existing dossiers are shown here. Dismissing sets dialog back to null, which
    // removes the dialog.
    dialog?.let { d ->
        DossierDialog(
            dossier = d,
            onDismiss = { dialog = null }
        )
    }
}

@Composable
private fun Totals(t: Totaux, modifier: Modifier = Modifier, cols: Int) {
    // NEGOCE gets a tile only when its total is above zero; every other category always gets one.
    // One more slot is added for the global total.
    val cats = Categorie.entries.filter { it != Categorie.NEGOCE || t[it] > 0 }
    val items = cats.size + 1
    // Columns are capped at the item count. For example, 3 categories plus the total gives 4
    // items, so cols 5 still yields 4 columns.
    WeightedGrid(items, minOf(cols, items), modifier) { i, m ->
        if (i < cats.size) {
            // The last argument is the category's share from t.part.
            KpiCard(cats[i].label, t[cats[i]], Norvivan.categorie(cats[i]), m, t.part(cats[i]))
        } else {
            KpiCard("Total du mois", t.global, Norvivan.Green700, m, isGlobal = true)
        }
    }
}

// Marks the attestation as received today, or clears it if it was already set.
private fun toggleRecu(app: AppState, d: Dossier) {
    app.run {
        // The copy leaves the displayed dossier untouched. The save is followed by app.changed()
        // inside app.run, in that order.
        app.api.saveDossier(d.copy(attRecuLe = if (d.attRecuLe == null) today() else null)); app.changed()
    }
}
