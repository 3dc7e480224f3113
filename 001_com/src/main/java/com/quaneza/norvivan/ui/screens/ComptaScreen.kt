package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Recherche
import com.quaneza.norvivan.ui.LocalApp
import com.quaneza.norvivan.ui.rememberLoad
import com.quaneza.norvivan.ui.components.Col
import com.quaneza.norvivan.ui.components.Cols
import com.quaneza.norvivan.ui.components.DossierDialog
import com.quaneza.norvivan.ui.components.EmptyState
import com.quaneza.norvivan.util.Periode
import com.quaneza.norvivan.util.exerciceBounds
import com.quaneza.norvivan.util.exerciceYear
import com.quaneza.norvivan.util.today
import com.quaneza.norvivan.util.totaux

/** Colonnes du tableau comptable. */
private val COLS: List<Col> = buildList {
  add(Cols.societe)
  add(Cols.client)
  add(Cols.numDossier)
  add(Cols.date)
  add(Cols.numDevis)
  add(Cols.numAtt)
  add(Cols.appareil)
  add(Cols.interv)
  add(Cols.numCde)
  add(Cols.pv)
  add(Cols.montant)
  add(Cols.imputation)
}

/** Du début de l'exercice en cours à aujourd'hui. */
private fun debutExerciceAujourdhui(): Periode {
  val b = exerciceBounds(exerciceYear())
  return Periode(b.du, today())
}

/**
 * « Comptabilité » — period selector with a previous-year comparison, filters and the
 * accounting table.
 */
@Composable
fun ComptaScreen() {
  val app = LocalApp.current
  val user = app.user
  if (!Can.voirCompta(user)) {
    EmptyState("Accès réservé à la comptabilité")
    return
  }

  // Décalage d'exercice (0 = en cours, 1 = précédent, …).
  var offset by remember { mutableStateOf(0) }
  var periode by remember { mutableStateOf(debutExerciceAujourdhui()) }
  // Mois sélectionné, null par défaut.
  var mois by remember { mutableStateOf<Int?>(null) }
  var recherche by remember { mutableStateOf(Recherche()) }
  // Par défaut faux : le toggle n'affiche alors que les lignes restant à pointer.
  var nonPointesSeuls by remember { mutableStateOf(false) }
  // Dossier ouvert dans la pop-up détail, et dossier sélectionné.
  var dialog by remember { mutableStateOf<Dossier?>(null) }
  var selectedId by remember { mutableStateOf<String?>(null) }
  // Example: offset 2 gives the exercise two years before the current one.
  val exStart = exerciceYear() - offset

  // Keyed on periode only. Search filtering runs in memory, so changing recherche never refetches.
  val brut = rememberLoad(app, emptyList<Dossier>(), arrayOf(periode)) {
    app.listCaGlobal(periode.du, periode.au)
  }
  // Même période, un an plus tôt, pour la comparaison.
  val brutN1 = rememberLoad(app, emptyList<Dossier>(), arrayOf(periode)) {
    periode.shiftYears(-1).let { app.listCaGlobal(it.du, it.au) }
  }

  val data = remember(brut.data, recherche) { brut.data.filter { recherche.match(it) } }
  // La bascule « non pointées uniquement » n'a d'effet que si au moins une ligne
  // renseigne le pointage.
  val pointageConnu = data.any { it.pointe != null }
  // pointageConnu is part of the key so that a leftover nonPointesSeuls does not filter the table
  // when no row carries pointage and the toggle is hidden.
  val rows = remember(data, nonPointesSeuls, pointageConnu) {
    // Rows with a null pointe are dropped as well, not just pointed ones.
    if (nonPointesSeuls && pointageConnu) data.filter { it.pointe == false } else data
  }
  // Totals use data, not rows, so the KPIs ignore the unpointed toggle. tN1 applies the same
  // recherche, keeping the comparison like-for-like.
  val t = remember(data) { totaux(data) }
  val tN1 = remember(brutN1.data, recherche) { totaux(brutN1.data.filter { recherche.match(it) }) }
  // Null pointe is not counted, so this matches exactly the rows the toggle shows.
  val nonPointes = data.count { it.pointe == false }
  // Sans écriture disponible côté API, l'écran passe en lecture seule.
  val lectureSeule = !app.api.ecritureDisponible

  // Actions de ligne, partagées avec la pop-up détail.
  val actions: (@Composable (Dossier) -> Unit)? =
    { d: Dossier ->
      DossierActions(
        d = d,
        api = app.api,
        allowDelete = app.canDossierCrud,
        canSignal = Can.signalerDossier(app.user) && !lectureSeule,
        onBridge = app::bridge,
        onLocal = { patch -> app.showLocal(patch) },
        onClosed = { dialog = null },
        readOnly = lectureSeule,
      )
    }

  BoxWithConstraints(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
      // Navigation d'un exercice à l'autre : la période suit le décalage.
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Going back always moves offset and periode together, so the year label derived from
        // offset stays in step with the loaded period.
        TextButton(onClick = { offset += 1; periode = periode.shiftYears(-1) }) { Text("◀") }
        Text("Exercice $exStart")
        // Returning to offset 0 rebuilds the period from today, which keeps its end at the current
        // date. Disabled at 0, so no future exercise can be selected.
        TextButton(
          onClick = {
            offset -= 1
            periode = if (offset == 0) debutExerciceAujourdhui() else periode.shiftYears(1)
          },
          enabled = offset > 0,
        ) { Text("▶") }
      }
      KpiCards(t = t, tN1 = tN1, width = maxWidth)
      ComptaFilters(
        recherche = recherche,
        onRecherche = { recherche = it },
        mois = mois,
        onMois = { mois = it },
        exStart = exStart,
      )
      if (pointageConnu) {
        TextButton(onClick = { nonPointesSeuls = !nonPointesSeuls }) {
          Text(if (nonPointesSeuls) "Toutes les lignes" else "Non pointées ($nonPointes)")
        }
      }
      ComptaTable(
        load = brut,
        rows = rows,
        cols = COLS,
        user = app.user,
        readOnly = lectureSeule,
        selectedId = selectedId,
        onSelect = { selectedId = it },
        onOpen = { dialog = it },
        actions = actions,
      )
    }
  }

  // onClosed in the row actions also clears dialog, so an action taken in the pop-up closes it.
  dialog?.let { d ->
    DossierDialog(
      dossier = d,
      onClose = { dialog = null },
      readOnly = lectureSeule,
    )
  }
}
