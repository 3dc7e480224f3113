/*
 * Builds the accounting screen: a period picker, a search grid, totals set against the previous
 * year, and the list of dossiers with a toggle for their pointage. ComptaScreen holds every piece
 * of state in remembered MutableState objects and passes them down, so the helpers change the same
 * period, month, search and selection. Changing the period reloads both the current and the N-1
 * dossiers. The search filter then produces the totals, and the "non pointés" toggle narrows only
 * the rows shown. Below 760 dp everything scrolls in one LazyColumn. Wider windows pin the header
 * and filters above a scrolling card.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.ui.components.KpiCard
import com.quaneza.norvivan.ui.components.WeightedGrid
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.Totaux
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.util.monthBounds
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Today
import com.quaneza.norvivan.ui.components.CompactDateField
import com.quaneza.norvivan.ui.components.MonthChips
import com.quaneza.norvivan.ui.components.Segmented
import com.quaneza.norvivan.util.exerciceCode
import com.quaneza.norvivan.util.NB_EXERCICES
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.quaneza.norvivan.ui.Load
import com.quaneza.norvivan.ui.components.DossierTable
import com.quaneza.norvivan.ui.components.DossierCard
import com.quaneza.norvivan.util.eur
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.LinearProgressIndicator
import com.quaneza.norvivan.ui.theme.GlassCard
import kotlin.enums.EnumEntries
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.ui.components.CompactField
import com.quaneza.norvivan.ui.components.PageHeader
import com.quaneza.norvivan.util.fr

/** Colonnes du tableau comptable. */
private val COLS: List<Col> = buildList {
  // The order of the adds is the left-to-right column order of the table that dossierCardContent
  // draws.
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
  // Takes only the start date of the current exercise and replaces its end with today. The first
  // load, "Exercice à date" and RAZ all use this period.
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
  // The check runs before any state is remembered, so a user without access never starts the loads
  // below.
  if (!Can.voirCompta(user)) {
    EmptyState("Accès réservé à la comptabilité")
    return
  }

  // Décalage d'exercice (0 = en cours, 1 = précédent, …).
  val offsetState = remember { mutableStateOf(0) }
  val offset by offsetState
  val periodeState = remember { mutableStateOf(debutExerciceAujourdhui()) }
  val periode by periodeState
  // Mois sélectionné, null par défaut.
  val moisState = remember { mutableStateOf<Int?>(null) }
  val rechercheState = remember { mutableStateOf(Recherche()) }
  val recherche by rechercheState
  // Par défaut faux : le toggle n'affiche alors que les lignes restant à pointer.
  val nonPointesSeulsState = remember { mutableStateOf(false) }
  val nonPointesSeuls by nonPointesSeulsState
  // Dossier ouvert dans la pop-up détail, et dossier sélectionné.
  val dialogState = remember { mutableStateOf<Dossier?>(null) }
  var dialog by dialogState
  val selectedIdState = remember { mutableStateOf<String?>(null) }
  // The year used for month chips and exercise labels. For example, if exerciceYear() is 2025 and
  // offset is 1, exStart is 2024.
  val exStart = exerciceYear() - offset

  // Both loads receive periode alongside app, so each follows the selected period. brut.data
  // starts as an empty list until the first result arrives.
  val brut = rememberLoad(app, emptyList<Dossier>(), periode) {
    app.listCaGlobal(periode.du, periode.au)
  }
  // Même période, un an plus tôt, pour la comparaison.
  val brutN1 = rememberLoad(app, emptyList<Dossier>(), periode) {
    periode.shiftYears(-1).let { app.listCaGlobal(it.du, it.au) }
  }

  // Recomputed only when the loaded list or the search criteria change. Totals, the pointage count
  // and pointageConnu are all based on this search-filtered list.
  val data = remember(brut.data, recherche) { brut.data.filter { recherche.match(it) } }
  // La bascule « non pointées uniquement » n'a d'effet que si au moins une ligne
  // renseigne le pointage.
  val pointageConnu = data.any { it.pointe != null }
  // If nonPointesSeuls is true but no row in data has a known pointe, the whole data list is shown
  // unfiltered. Otherwise only rows with pointe == false remain. A null pointe never passes that
  // filter.
  val rows = remember(data, nonPointesSeuls, pointageConnu) {
    if (nonPointesSeuls && pointageConnu) data.filter { it.pointe == false } else data
  }
  // The totals use data, not rows, so the "non pointés" toggle changes the list and its summary
  // but never the KPI cards.
  val t = remember(data) { totaux(data) }
  val tN1 = remember(brutN1.data, recherche) { totaux(brutN1.data.filter { recherche.match(it) }) }
  // Counts only rows explicitly set to false. Rows with an unknown (null) pointage are not
  // counted.
  val nonPointes = data.count { it.pointe == false }
  // Sans écriture disponible côté API, l'écran passe en lecture seule.
  val lectureSeule = !app.api.ecritureDisponible

  // Actions de ligne, partagées avec la pop-up détail.
  val actions: @Composable (Dossier) -> Unit =
    { d: Dossier ->
      PointeButton(app, lectureSeule, dialogState, d)
    }

  // BoxWithConstraints supplies the maxWidth that ComptaContent uses to choose between the narrow
  // and wide layouts.
  BoxWithConstraints(Modifier.fillMaxSize()) {
    ComptaContent(
      t, tN1, brut, rows, lectureSeule, app, offsetState, periodeState, pointageConnu, nonPointes,
      nonPointesSeulsState, rechercheState, exStart, moisState, dialogState, actions, selectedIdState,
    )
  }

  // The pop-up is composed after the content, so it draws over it. It closes when dialogState goes
  // back to null, either through onDismiss or after a pointage toggle in PointeButton.
  dialog?.let { d ->
    DossierDialog(
      dossier = d,
      onDismiss = { dialog = null },
      readOnly = lectureSeule,
      actions = actions,
    )
  }
}

/**
 * Pill-shaped action. The clip comes first so the background and click ripple stay inside the
 * circle shape. The padding comes last, so the whole padded pill responds to the click.
 */
@Composable
private fun SmallAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .border(1.dp, Glass.line, CircleShape)
            .background(Glass.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = Glass.accentDeep, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(5.dp))
        Text(label, style = MaterialTheme.typography.labelMedium, color = Glass.ink)
    }
}

@Composable
private fun Totals(t: Totaux, tN1: Totaux, modifier: Modifier = Modifier, cols: Int) {
    val cats = Categorie.entries
    // When cols is 2 or fewer, the global card sits alone at full width above a 2-column grid of
    // categories. For larger values, the global card becomes one extra cell after the categories
    // in a single grid of cols columns, drawn by ChiffreAffairesCard.
    if (cols <= 2) {
        // téléphone : CA GLOBAL en tête, puis les catégories en grille 2 par ligne
        Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            KpiCard("CA Global", t.global, Norvivan.Green700, Modifier.fillMaxWidth(), montantN1 = tN1.global, isGlobal = true)
            WeightedGrid(cats.size, 2) { i, m -> CategorieCard(cats, t, tN1, i, m) }
        }
    } else {
        // tablette : CA GLOBAL + les catégories dans une grille de cols colonnes
        WeightedGrid(cats.size + 1, cols, modifier) { i, m -> ChiffreAffairesCard(cats, t, tN1, i, m) }
    }
}

/**
 * Any pointe other than true, including null, shows the empty circle and the "Pointer" label.
 * PointeButton, however, only shows this icon when pointe is non-null.
 */
@Composable
private fun PointeIcon(d: Dossier) {
    Icon(
        imageVector = if (d.pointe == true) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        contentDescription = if (d.pointe == true) "Pointé" else "Pointer",
        tint = if (d.pointe == true) Norvivan.Green600 else MaterialTheme.colorScheme.outline,
    )
}

// Selects the exercise `offset` years before the current one, covering the whole exercise.
private fun choisirExercice(
    offsetState: MutableState<Int>,
    moisState: MutableState<Int?>,
    periodeState: MutableState<Periode>,
    offset: Int,
) {
    // The three delegates write straight into the states that ComptaScreen owns, so the screen
    // recomposes with the new exercise.
    var exOffset by offsetState
    var mois by moisState
    var periode by periodeState
    exOffset = offset
    // The month is cleared because the new period covers the whole exercise, so no month chip
    // stays highlighted.
    mois = null
    periode = exerciceBounds(exerciceYear() - offset)
}

/**
 * Picking a month sets the period to that month of the exStart exercise. The exercise offset is
 * left unchanged.
 */
private fun choisirMois(exStart: Int, moisState: MutableState<Int?>, periodeState: MutableState<Periode>, m: Int) {
    var mois by moisState
    var periode by periodeState
    mois = m
    periode = monthBounds(exStart, m)
}

/**
 * Resets everything to the screen's initial values: current exercise, no month, exercise start to
 * today, an empty Recherche and the toggle off. Compared with "Exercice à date", it also clears
 * the search and the "non pointés" filter.
 */
private fun raz(
    offsetState: MutableState<Int>,
    moisState: MutableState<Int?>,
    periodeState: MutableState<Periode>,
    rechercheState: MutableState<Recherche>,
    nonPointesSeulsState: MutableState<Boolean>,
) {
    var exOffset by offsetState
    var mois by moisState
    var periode by periodeState
    var recherche by rechercheState
    var nonPointesSeuls by nonPointesSeulsState
    exOffset = 0; mois = null; periode = debutExerciceAujourdhui(); recherche = Recherche(); nonPointesSeuls = false
}

// Toggles the pointage of the dossier on the server, then refreshes the app state.
private fun pointer(app: AppState, d: Dossier) {
    // Sends the opposite of the current value, so true becomes false and false becomes true.
    // app.changed() runs only after setPointe has returned.
    app.run {
        app.api.setPointe(d.id, d.pointe != true)
        app.changed()
    }
}

/**
 * Wide-layout form of the "non pointés" filter, placed in the page header. In narrow layouts
 * comptaFiltres shows a SmallAction instead, so exactly one of the two appears whenever
 * pointageConnu is true.
 */
@Composable
private fun RowScope.NonPointesBadge(
    pointageConnu: Boolean,
    narrow: Boolean,
    nonPointes: Int,
    nonPointesSeulsState: MutableState<Boolean>,
) {
    var nonPointesSeuls by nonPointesSeulsState
    if (pointageConnu && !narrow) {
        // For example, with 3 rows at pointe == false the badge reads "3 non pointé(s)". A click
        // flips the same nonPointesSeuls state that ComptaScreen uses to filter the rows.
        val label = "$nonPointes non pointé(s)"
        Text(label,
            modifier = Modifier
                .clip(CircleShape)
                .background(if (nonPointesSeuls) Glass.accent else Glass.accentSoft)
                .clickable { nonPointesSeuls = !nonPointesSeuls }
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (nonPointesSeuls) Color.White else Glass.accentDeep,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun PointeButton(app: AppState, lectureSeule: Boolean, dialogState: MutableState<Dossier?>, d: Dossier) {
    var dialog by dialogState
    // The info button is always present. It only sets dialogState, which opens the DossierDialog
    // composed at the end of ComptaScreen.
    IconButton({ dialog = d },
        content = {
            Icon(Icons.Filled.Info, contentDescription = null)
        })
    // The toggle appears only when the pointage state is known; a null `pointe` shows just the
    // info button. It is disabled in read-only mode.
    // Taken in the pop-up, it also closes it, whose copy of `d` would no longer be current.
    if (d.pointe != null) IconButton({ pointer(app, d); dialog = null }, enabled = !lectureSeule) { PointeIcon(d) }
}

// Filter row of the accounting screen: exercise selector, month chips, custom date
// interval and the quick actions (exercise to date, reset, unchecked-entries toggle).
@Composable
private fun FlowRowScope.comptaFiltres(
    exStart: Int,
    pointageConnu: Boolean,
    narrow: Boolean,
    nonPointes: Int,
    offset: MutableState<Int>,
    mois: MutableState<Int?>,
    periode: MutableState<Periode>,
    recherche: MutableState<Recherche>,
    nonPointesSeuls: MutableState<Boolean>
) {
    // Sélecteur d'exercice (année comptable).
    Segmented((0 until NB_EXERCICES).map { exerciceCode(it) }, offset.value, remember { { o: Int -> choisirExercice(offset, mois, periode, o) } })

    // Sélecteur de mois.
    MonthChips(mois.value, remember(exStart) { { m: Int -> choisirMois(exStart, mois, periode, m) } }, dense = true)

    // Intervalle de dates personnalisé.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Editing either date keeps the other bound through copy() and clears the month, since the
        // interval no longer matches a single month. The exercise offset is not changed.
        CompactDateField(
            "Du", periode.value.du,
            { mois.value = null; periode.value = periode.value.copy(du = it) },
            Modifier.width(104.dp)
        )
        // Plain separator between the two date fields.
        Text("  →  ", style = MaterialTheme.typography.labelMedium, color = Glass.inkSoft)
        CompactDateField(
            "Au", periode.value.au,
            { mois.value = null; periode.value = periode.value.copy(au = it) },
            Modifier.width(104.dp)
        )
    }

    // Returns to the current exercise from its start to today. The search and the "non pointés"
    // toggle are kept, unlike with RAZ.
    SmallAction("Exercice à date", Icons.Filled.Today) {
        offset.value = 0; mois.value = null; periode.value = debutExerciceAujourdhui()
    }
    SmallAction("RAZ", Icons.Filled.Refresh) { raz(offset, mois, periode, recherche, nonPointesSeuls) }

    // Filtre « non pointés » (uniquement si le pointage est connu, en affichage étroit).
    if (pointageConnu && narrow) {
        // The label gets a check mark while the filter is on. For example, with 2 rows to check
        // and the filter active, it reads "2 non pointé(s) ✓".
        val label = "$nonPointes non pointé(s)" + if (nonPointesSeuls.value) " ✓" else ""
        SmallAction(label, Icons.Filled.RadioButtonUnchecked) { nonPointesSeuls.value = !nonPointesSeuls.value }
    }
}

/**
 * Narrow-list item: totals in the phone layout (cols = 2) with side padding that matches the other
 * items.
 */
@Composable
private fun totalsItem(t: Totaux, tN1: Totaux) {
    Totals(t, tN1, Modifier.padding(horizontal = 12.dp), 2)
}

/**
 * Summary of the rows actually shown, so it follows the "non pointés" toggle while the KPI cards
 * above do not.
 */
@Composable
private fun summaryItem(rows: List<Dossier>) {
    val count = rows.size
    val montantHT = rows.sumOf { it.montantHT }
    Text(
        "$count dossier(s) · ${eur(montantHT)}",
        Modifier.padding(horizontal = 14.dp),
        Glass.ink,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * The lazy lists use the dossier id as the item key. Keys must be unique within one list, so each
 * id should appear only once in rows.
 */
private fun dossierKey(dossier: Dossier): Any = dossier.id

/**
 * Table used in the wide layout when no row has a known pointage. A single click selects a row,
 * and a double click selects it and opens the pop-up. The lambdas are remembered without keys
 * because the MutableState objects they write to are themselves remembered by ComptaScreen and
 * stay the same.
 */
@Composable
private fun ColumnScope.dossierCardContent(
    pointageConnu: Boolean,
    rows: List<Dossier>,
    selectedId: MutableState<String?>,
    actions: @Composable (Dossier) -> Unit,
    dialog: MutableState<Dossier?>,
) = DossierTable(
    rows = rows,
    cols = COLS,
    selectedId = selectedId.value,
    onClick = remember { { dossier: Dossier -> selectedId.value = dossier.id } },
    actionsWidth = if (pointageConnu) 100.dp else 52.dp,
    actions = actions,
    onDoubleClick = remember { { dossier: Dossier -> selectedId.value = dossier.id; dialog.value = dossier } },
)

/**
 * Order of the narrow list: header, filters, totals, an optional loading line, the summary, and
 * then one card per row. Tapping a card opens the pop-up directly.
 */
private fun LazyListScope.comptaItems(
    brut: Load<List<Dossier>>,
    rows: List<Dossier>,
    header: @Composable () -> Unit,
    filtres: @Composable () -> Unit,
    t: Totaux,
    tN1: Totaux,
    dialog: MutableState<Dossier?>,
    actions: @Composable (Dossier) -> Unit,
) {
    item { ComptaHeaderItem(header) }
    item { ComptaFiltresItem(filtres) }
    item { totalsItem(t, tN1) }
    // The loading line is inserted only while brut is loading. Meanwhile the rows below still show
    // the data currently held in brut.
    if (brut.loading) item { Text("Chargement…", Modifier.padding(16.dp), Glass.inkSoft) }
    item { summaryItem(rows) }
    items(rows, key = { dossierKey(it) }) { dossier ->
        DossierCard(dossier, onClick = { dialog.value = dossier }, actions = { actions(dossier) })
    }
}

/**
 * Lays out the screen from the states created in ComptaScreen. header and filtres are built once
 * as lambdas so that both layouts can reuse them.
 */
@Composable
private fun BoxWithConstraintsScope.ComptaContent(
    t: Totaux,
    tN1: Totaux,
    brut: Load<List<Dossier>>,
    rows: List<Dossier>,
    lectureSeule: Boolean,
    app: AppState,
    offset: MutableState<Int>,
    periode: MutableState<Periode>,
    pointageConnu: Boolean,
    nonPointes: Int,
    nonPointesSeuls: MutableState<Boolean>,
    recherche: MutableState<Recherche>,
    exStart: Int,
    mois: MutableState<Int?>,
    dialog: MutableState<Dossier?>,
    actions: @Composable (Dossier) -> Unit,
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
        ComptaScreenGlassCard(
            narrow = narrow,
            brut = brut,
            rechercheState = recherche,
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
        // The item block is remembered on t, tN1, brut and rows, so the lazy list content is
        // rebuilt when the loaded data, the filtered rows or the totals change.
        val content: LazyListScope.() -> Unit = remember(t, tN1, brut, rows) {
            {
                comptaItems(brut, rows, header, filtres, t, tN1, dialog, actions)
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
            content = content,
        )
    } else {
        // Wide layout: the header stays at the top, and the inner column takes the remaining
        // height through weight(1f). Only the list card at the bottom scrolls.
        Column(Modifier.fillMaxSize()) {
            header()
            Column(
                Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                filtres()
                // cols = 5 selects the single-grid form of Totals, where the global card is one of
                // the cells.
                Totals(t, tN1, cols = 5)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Same count and total HT as summaryItem, computed from the rows shown.
                    Text(
                        "${rows.size} dossier(s) · total ${eur(rows.sumOf { it.montantHT })}",
                        style = MaterialTheme.typography.labelLarge,
                        color = Glass.ink,
                    )
                    Text("  ·  double-clic pour ouvrir la fiche", style = MaterialTheme.typography.labelMedium, color = Glass.inkSoft)
                    // The thin progress bar only appears while brut is loading, next to the
                    // summary line.
                    if (brut.loading) {
                        LinearProgressIndicator(Modifier.padding(start = 12.dp).width(120.dp), color = Glass.accent)
                    }
                }
                // weight(1f) gives the card all the height left below the filters and totals, so
                // its lazy content scrolls inside it.
                GlassCard(Modifier.weight(1f).fillMaxWidth(), padding = 0.dp) {
                    // When pointage is known, rows are shown as selectable cards in a one-column
                    // grid with the pointage actions. Otherwise they are shown in the COLS table.
                    if (pointageConnu) {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(1),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Clicking the selected card again clears the selection. Clicking
                            // another card moves the selection to it. In this branch a click does
                            // not open the pop-up; the info action does.
                            items(rows, key = { it.id }) { d ->
                                DossierCard(
                                    d = d,
                                    selected = selectedId.value == d.id,
                                    onClick = { selectedId.value = if (selectedId.value == d.id) null else d.id },
                                    actions = { actions(d) },
                                )
                            }
                        }
                    } else {
                        dossierCardContent(pointageConnu, rows, selectedId, actions, dialog)
                    }
                }
            }
        }
    }
}

// KPI card for the category at index i, compared with the previous year.
@Composable
private fun CategorieCard(cats: EnumEntries<Categorie>, t: Totaux, tN1: Totaux, i: Int, m: Modifier) {
    // Arguments are, in order: the label, the current amount, the category colour, the modifier,
    // the category's share from t.part and the N-1 amount used for comparison.
    KpiCard(
        cats[i].label,
        t.get(cats[i]),
        Norvivan.categorie(cats[i]),
        m,
        t.part(cats[i]),
        tN1.get(cats[i]),
    )
}

// One turnover card per category; the cell after the last category shows the overall turnover.
@Composable
private fun ChiffreAffairesCard(cats: EnumEntries<Categorie>, t: Totaux, tN1: Totaux, i: Int, m: Modifier) {
    // Indexes 0 to cats.size - 1 are categories. Index cats.size, the extra cell that Totals adds,
    // shows the global turnover.
    if (i < cats.size) {
        KpiCard(
            "CA " + cats[i].label,
            t.get(cats[i]),
            Norvivan.categorie(cats[i]),
            m,
            t.part(cats[i]),
            tN1.get(cats[i]),
        )
    } else {
        // Built like the global card of the phone layout, but it takes the grid cell's modifier
        // instead of the full width.
        KpiCard(
            "CA Global",
            t.global,
            Norvivan.Green700,
            m,
            montantN1 = tN1.global,
            isGlobal = true,
        )
    }
}

// Glass card holding the search grid, the filter row and the loading error, if any.
@Composable
private fun ComptaScreenGlassCard(
    narrow: Boolean,
    exStart: Int,
    mois: MutableState<Int?>,
    pointageConnu: Boolean,
    offset: MutableState<Int>,
    nonPointesSeuls: MutableState<Boolean>,
    rechercheState: MutableState<Recherche>,
    brut: Load<List<Dossier>>,
    nonPointes: Int,
    periode: MutableState<Periode>
) {
    // Every field writes a copy of Recherche back to the shared state. This re-runs the data
    // filter in ComptaScreen and the N-1 totals.
    var recherche by rechercheState
    // Un champ par critère ; l'index 6 correspond au montant.
    val champ: @Composable (Int, Modifier) -> Unit = { i, m ->
        when (i) {
            // Indexes 0 to 5 are text criteria. Any other index falls to the else branch, and the
            // 7-cell grid below only asks for index 6 there.
            0 -> CompactField(
                "Société",
                recherche.societe,
                { recherche = recherche.copy(societe = it) },
                m,
                Icons.Filled.Search
            )

            1 -> CompactField(
                "Nom client",
                recherche.client,
                { recherche = recherche.copy(client = it) },
                m
            )

            2 -> CompactField(
                "N° dossier",
                recherche.numDossier,
                { recherche = recherche.copy(numDossier = it) },
                m
            )

            3 -> CompactField(
                "N° devis",
                recherche.numDevis,
                { recherche = recherche.copy(numDevis = it) },
                m
            )

            4 -> CompactField(
                "N° attachement",
                recherche.numAttachement,
                { recherche = recherche.copy(numAttachement = it) },
                m
            )

            5 -> CompactField(
                "N° commande",
                recherche.numCommande,
                { recherche = recherche.copy(numCommande = it) },
                m
            )

            else -> CompactField(
                "Total HT (>5000…)",
                recherche.montant,
                { recherche = recherche.copy(montant = it) },
                m,
                Icons.Filled.Euro
            )
        }
    }
    // In narrow mode the 7 fields fill 4 rows of 2 cells, the last row holding one cell. In wide
    // mode they fit on a single row of 7.
    GlassCard(padding = 10.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ligne 1 : grille de 7 cellules, sur 2 colonnes en mode étroit.
            WeightedGrid(7, if (narrow) 2 else 7, gap = 8.dp, stretch = false) { i, m ->
                champ(i, m)
            }
            // Ligne 2 : flux horizontal (les chips passent à la ligne suivante si nécessaire).
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                comptaFiltres(exStart, pointageConnu, narrow, nonPointes, offset, mois, periode, rechercheState, nonPointesSeuls)
            }
            // The loading error, when brut has one, is shown under the filters, inside the same
            // card.
            brut.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium) }
        }
    }
}

// === LazyList items ===
@Composable
private fun LazyItemScope.ComptaHeaderItem(header: @Composable () -> Unit) {
    // Item wrapper so the shared header lambda can be placed as a LazyColumn item.
    header()
}

@Composable
private fun LazyItemScope.ComptaFiltresItem(filtres: @Composable () -> Unit) {
    // Adds the horizontal padding the filters get in the wide column, so both layouts line up
    // alike.
    Column(Modifier.padding(horizontal = 12.dp)) { filtres() }
}

/**
 * Page header whose subtitle is built from the exercise code, the period bounds and, when writing
 * is unavailable, a read-only notice. The back action calls app.back().
 */
@Composable
private fun ComptaHeader(
    lectureSeule: Boolean,
    app: AppState,
    offset: MutableState<Int>,
    periode: MutableState<Periode>,
    pointageConnu: Boolean,
    narrow: Boolean,
    nonPointes: Int,
    nonPointesSeuls: MutableState<Boolean>,
) {
    // For example, with offset 0 and a read-only API the subtitle reads exerciceCode(0), then " ·
    // ", then the two dates formatted by fr() around " → ", and ends with " · lecture seule".
    PageHeader(
        "Espace comptabilité",
        exerciceCode(offset.value) + " · " + periode.value.du.fr() + " → " + periode.value.au.fr() +
            (if (lectureSeule) " · lecture seule" else ""),
        { app.back() }
    ) {
        NonPointesBadge(pointageConnu, narrow, nonPointes, nonPointesSeuls)
    }
}
