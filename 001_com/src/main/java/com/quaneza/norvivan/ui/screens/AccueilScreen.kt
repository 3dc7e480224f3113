/*
 * Builds the home dashboard. It loads the dossiers of the current month so far and of the current
 * fiscal year so far, and loads the same spans one year earlier for comparison. It then turns
 * these lists into totals, per-imputation sums and daily running totals, and passes them into a
 * custom Layout. That layout stacks a greeting header with a glass summary card, a zone of
 * imputation tiles grouped by Groupe, and a version footer. Each tile picks a size tier from its
 * measured box and measures its own text to choose a one-, two- or three-line layout. The shared
 * `nouveau` flag links the "Nouveau dossier" quick action to the creation dialog.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Castle
import androidx.compose.material.icons.filled.DownhillSkiing
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsRugby
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.ui.LocalApp
import com.quaneza.norvivan.ui.components.DossierDialog
import com.quaneza.norvivan.ui.rememberLoad
import com.quaneza.norvivan.util.Periode
import com.quaneza.norvivan.util.exerciceBounds
import com.quaneza.norvivan.util.exerciceYear
import com.quaneza.norvivan.util.nowLocal
import com.quaneza.norvivan.util.today
import com.quaneza.norvivan.util.totaux
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.glass
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import com.quaneza.norvivan.model.Imputation
import androidx.compose.ui.graphics.Color
import com.quaneza.norvivan.model.Groupe
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.util.eurRond
import androidx.compose.foundation.layout.FlowRowScope
import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.Totaux
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.LinearProgressIndicator
import com.quaneza.norvivan.ui.Load
import com.quaneza.norvivan.util.eur
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.BoxScope
import com.quaneza.norvivan.util.pct
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.MutableState
import com.quaneza.norvivan.model.User
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.Screen
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.IconButton
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import com.quaneza.norvivan.ui.theme.GlassCard
import com.quaneza.norvivan.util.heure
import com.quaneza.norvivan.util.longFr
import kotlinx.datetime.LocalDateTime
import java.util.Locale
import com.quaneza.norvivan.util.evolution
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.quaneza.norvivan.APP_VERSION
import com.quaneza.norvivan.EtatMiseAJour
import com.quaneza.norvivan.LocalMisesAJour
import com.quaneza.norvivan.ui.components.CumulChart
import androidx.compose.foundation.layout.ColumnScope
import com.quaneza.norvivan.ui.components.Donut

private val TITRE_GROUPE = 24.dp
private val ECART_TUILES = 10.dp

// Écran d'accueil : dossiers du mois et de l'exercice en cours, comparés à l'année précédente,
// puis tuiles par imputation et dialogue de création d'un dossier.
@Composable
fun AccueilScreen() {
    val app = LocalApp.current
    val user = app.user
    // Holds the clock shown in the header; the LaunchedEffect below keeps updating it until the
    // screen leaves composition, which cancels the loop.
    val now = remember { mutableStateOf(nowLocal()) }
    // Rafraîchit l'heure affichée toutes les 15 s.
    LaunchedEffect(Unit) { while (true) { now.value = nowLocal(); delay(15_000) } }
    // Set by the "Nouveau dossier" quick action and cleared by the dialog's dismiss or create
    // callbacks; while true, the creation dialog is composed.
    val nouveau = remember { mutableStateOf(false) }

    // Read once per composition; the month, the fiscal-year spans and the cumulative curves are
    // all derived from this date.
    val jour = today()
    // Runs from the 1st of the current month up to today. On the 12th it covers days 1 to 12, so
    // the N-1 load compares against the same 12 days one year earlier.
    val mois = Periode(LocalDate(jour.year, jour.month.number, 1), jour)
    // Both month loads receive `mois` with an empty list as the initial value, so every total and
    // curve below works on an empty list until the data arrives.
    val courant = rememberLoad(app, emptyList(), mois) {
        app.api.listDossiers(DossierFilter(mois.du, mois.au))
    }
    val precedent = rememberLoad(app, emptyList(), mois) {
        val n1 = mois.shiftYears(-1); app.api.listDossiers(DossierFilter(n1.du, n1.au))
    }
    // Each derived value is remembered against the loaded list it comes from, so it is recomputed
    // only when that load delivers new data.
    val t = remember(courant.data) { totaux(courant.data) }
    val tN1 = remember(precedent.data) { totaux(precedent.data) }
    val parImputation = remember(courant.data) { parTuile(courant.data) }
    val parImputationN1 = remember(precedent.data) { parTuile(precedent.data) }
    // Runs from the first day of the fiscal year that contains today, up to today, so the N and
    // N-1 fiscal-year figures cover spans of equal length.
    val exercice = Periode(exerciceBounds(exerciceYear(jour)).du, jour)
    val exN0 = rememberLoad(app, emptyList(), exercice) { app.api.listDossiers(DossierFilter(exercice.du, exercice.au)) }
    val exN1 = rememberLoad(app, emptyList(), exercice) {
        val n1 = exercice.shiftYears(-1); app.api.listDossiers(DossierFilter(n1.du, n1.au))
    }
    val exParTuile = remember(exN0.data) { parTuile(exN0.data) }
    val exParTuileN1 = remember(exN1.data) { parTuile(exN1.data) }
    // Also keyed on `jour` because the length of the curve is the day of the month; the N-1 curve
    // is cut at the same day so both lines stay aligned.
    val cumulN = remember(courant.data, jour) { cumul(jour, courant.data) }
    val cumulN1 = remember(precedent.data, jour) { cumul(jour, precedent.data) }

    // Seules les imputations visibles par l'utilisateur donnent une tuile.
    val tuiles = Referentiel.imputations.filter { Can.voirImputation(user, it.code) }

    // BoxWithConstraints gives `accueilContent` the viewport width and height, which it needs for
    // the breakpoints and for sizing the tile zone.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        accueilContent(tuiles, user, app, jour, now, t, courant, tN1, cumulN, cumulN1, nouveau, parImputation, parImputationN1, exParTuile, exParTuileN1)
    }

    if (nouveau.value) {
        // The new dossier defaults to the user's first imputation; a user with no imputations gets
        // "SAINT_ROMAIN".
        val imp = if (user.imputations.isNotEmpty()) user.imputations.first() else "SAINT_ROMAIN"
        val d = Dossier.nouveau(imp, today())
        // On creation, `onDossierCree` closes the dialog and then opens the sector of the new
        // dossier.
        DossierDialog(d, { nouveau.value = false }, { cree -> onDossierCree(app, nouveau, cree) }, null)
    }
}

/**
 * Any code not listed falls back to the same icon as "SAINT_ROMAIN", so every imputation code
 * always gets an icon.
 */
fun iconFor(code: String): ImageVector = when (code) {
    "NEGOCE" -> Icons.Filled.Thermostat; "RESINE" -> Icons.Filled.Science
    "EST" -> Icons.Filled.DownhillSkiing; "IDF" -> Icons.Filled.Star
    "SUD" -> Icons.Filled.WbSunny; "LYON" -> Icons.Filled.Build
    "NORD" -> Icons.Filled.AcUnit; "LOIRE" -> Icons.Filled.Castle
    "SIEGE" -> Icons.Filled.Factory; "USINAGE" -> Icons.Filled.Settings
    "SUD_OUEST" -> Icons.Filled.SportsRugby; "POPAPLUG" -> Icons.Filled.GpsFixed
    "SAINT_ROMAIN" -> Icons.Filled.Apartment; else -> Icons.Filled.Apartment
}

/**
 * Size tiers chosen in `tileContent` from the measured tile size; GEANTE is also forced for the
 * large evolution badge in the month header.
 */
private enum class Taille { NORMALE, GRANDE, GEANTE }

// Quick-action button drawn as a glass circle with an icon and a label.
@Composable
private fun QuickAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier
            .glass(CircleShape, 1.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label next to it already says what the
        // action does.
        Icon(icon, null, modifier = Modifier.size(17.dp), tint = Glass.accentDeep)
        Spacer(Modifier.width(7.dp))
        Text(label, color = Glass.ink, style = MaterialTheme.typography.labelLarge)
    }
}

// Maximum number of grid columns for the available width.
private fun colonnesMax(largeur: Dp) = when {
    // The width passed in already excludes both side margins. A 1000dp screen with 20dp margins
    // gives 960dp, which yields 4 columns; anything under 600dp gets 2.
    largeur >= 1200.dp -> 5
    largeur >= 900.dp -> 4
    largeur >= 600.dp -> 3
    else -> 2
}

/**
 * Damier régulier de hauteur forcée, aligné en haut-gauche : les tuiles gardent une taille
 * égale (pas d'étirement quand la grille ne se remplit pas).
 */
@Composable
private fun TileGrid(
    items: List<Imputation>,
    cols: Int,
    modifier: Modifier = Modifier,
    tile: @Composable (Imputation) -> Unit,
) {
    // Each chunk of `cols` items becomes a Row weighted 1f, so all rows share the grid's height
    // equally. This needs a bounded height from the caller, which `accueilContent` provides
    // through fixed constraints.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ECART_TUILES),
    ) {
        // `cols` must be at least 1 for `chunked`; the grouping in `accueilContent` guarantees
        // this for any non-empty group.
        items.chunked(cols).forEach { row ->
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ECART_TUILES),
                verticalAlignment = Alignment.Top,
            ) {
                // Each cell is weighted 1f and fills the row height, so every tile in a row gets
                // the same width and height whatever its content.
                row.forEach { item ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart,
                    ) { tile(item) }
                }
                // Cellules vides en fin de dernière ligne pour conserver des tuiles régulières.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * An exhaustive `when` over the enum, so adding a Groupe entry will not compile until it gets a
 * colour here.
 */
private fun Groupe.color(): Color = when (this) {
    Groupe.SIEGE -> Color(0xFF65A30D)
    Groupe.SECTEUR -> Color(0xFF16A34A)
    Groupe.PRODUIT -> Color(0xFF0D9488)
}

/**
 * The whole tile is clickable. BoxWithConstraints exposes its measured size to `tileContent`,
 * which picks the tier and text layout from it.
 */
@Composable
private fun Tile(imp: Imputation, moisN0: Double, moisN1: Double, exN0: Double, exN1: Double, onClick: () -> Unit) {
    // The badge is passed as a lambda so that `tileContent` can place it either in the top row or
    // at the bottom, at the tier size it computed.
    val color = imp.groupe.color()
    // Badge drawn for a given tile size.
    val pastille = @Composable { taille: Taille -> EvolutionBadge(moisN0, moisN1, taille) }

    BoxWithConstraints(Modifier.fillMaxSize().glass(Glass.shape).clickable(onClick = onClick)) {
        tileContent(moisN0, moisN1, exN0, exN1, pastille, color, imp)
    }
}

/**
 * The label has a fixed width per tier, so the N0 and N-1 bars of one tile start at the same x and
 * their lengths can be compared directly.
 */
@Composable
private fun CompareBar(
    label: String,
    valeur: Double,
    fraction: Float,
    barre: Color,
    texte: Color,
    poids: FontWeight?,
    taille: Taille = Taille.NORMALE
) {
    // The track takes all width left between the label and the amount, and the inner bar fills
    // `fraction` of it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.width(if (taille == Taille.GEANTE) 44.dp else if (taille == Taille.GRANDE) 30.dp else 26.dp),
            color = Glass.inkSoft,
            style = when (taille) {
                Taille.GEANTE -> MaterialTheme.typography.titleSmall
                Taille.GRANDE -> MaterialTheme.typography.labelMedium
                Taille.NORMALE -> MaterialTheme.typography.labelSmall
            }
        )
        Box(
            Modifier
                .weight(1f)
                .height(if (taille == Taille.GEANTE) 14.dp else if (taille == Taille.GRANDE) 9.dp else 6.dp)
                .clip(CircleShape)
                .background(Glass.background)
        ) {
            // The fraction is clamped to 0..1, so a negative amount draws an empty bar and the bar
            // never overflows its track.
            Box(
                Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(barre)
            )
        }
        Spacer(Modifier.width(if (taille == Taille.GEANTE) 14.dp else 8.dp))
        Text(
            eurRond(valeur), color = texte, fontSize = when (taille) {
                Taille.GEANTE -> 26.sp
                Taille.GRANDE -> 16.sp
                Taille.NORMALE -> 13.sp
            }, fontWeight = poids, maxLines = 1
        )
    }
}

// Running total of the HT amounts, one value per day from the 1st up to `jour`.
private fun cumul(jour: LocalDate, rows: List<Dossier>): List<Double> {
    // Sums per day of the month; rows from a later day than `jour` are never read. Example: 100 on
    // day 1 and 50 on day 3, with `jour` on day 4, gives [100, 100, 150, 150].
    val parJour = rows.groupBy { it.date.day }.mapValues { (_, v) -> v.sumOf { it.montantHT } }
    var acc = 0.0
    // `acc` carries the running sum across the `map`, so days with no dossier repeat the previous
    // total instead of dropping to zero.
    return (1..jour.day).map { acc += parJour[it] ?: 0.0; acc }
}

/* ---------- atomes ---------- */

@Composable
private fun FlowRowScope.categorieChips(t: Totaux) = Categorie.entries.forEach { c ->
    Row(
        Modifier.clip(CircleShape).background(Norvivan.categorie(c).copy(.12f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One chip per Categorie entry, always in enum order; its dot and tinted background use
        // that category's colour, and it shows that category's total.
        Box(Modifier.size(8.dp).clip(CircleShape).background(Norvivan.categorie(c)))
        Spacer(Modifier.width(6.dp))
        Text("${c.label} · ${eurRond(t[c])}", color = Glass.ink,
            style = MaterialTheme.typography.labelMedium)
    }
}

// En-tête du chiffre d'affaires du mois : total, évolution vs N-1, chargement et pastilles.
@Composable
private fun EnTeteChiffreAffaires(
    jour: LocalDate,
    t: Totaux,
    narrow: Boolean,
    courant: Load<List<Dossier>>,
    tN1: Totaux,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // `moisLabels` is indexed by the month number, 1 to 12, not by a zero-based position.
        Text(
            "Chiffre d'affaires · ${Referentiel.moisLabels[jour.month.number]} ${jour.year}",
            style = MaterialTheme.typography.titleSmall, color = Glass.inkSoft,
        )
        Text(
            eur(t.global), fontSize = if (narrow) 28.sp else 36.sp,
            fontWeight = FontWeight.ExtraBold, color = Glass.accentDeep,
            letterSpacing = (-1).sp, maxLines = 1,
        )
        // Holds the month-versus-N-1 evolution at the largest size; when the evolution is null the
        // badge draws nothing and only this empty pill remains.
        Box(
            Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.85f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) { EvolutionBadge(t.global, tN1.global, Taille.GEANTE) }
        // Shown only while the current-month load reports loading; the totals above keep showing
        // the current data in the meantime.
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
            categorieChips(t)
        }
    }
}

// Label shown in the centre of the donut chart: the colmatage share.

@Composable
private fun BoxScope.ColmatageLabel(totaux: Totaux) {
    // The centre text shows the share of COLMATAGE in the totals, formatted by `pct`.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(pct(totaux.part(Categorie.COLMATAGE)), color = Glass.ink, fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium)
        Text("Colmatage", color = Glass.inkSoft, style = MaterialTheme.typography.labelSmall)
    }
}

// Quick actions of the home screen; some entries depend on the user's rights.
@Composable
private fun FlowRowScope.AccueilQuickActions(app: AppState, user: User, nouveau: MutableState<Boolean>) {
    // Only users who may edit see "Nouveau dossier", and only users allowed to view accounting see
    // the accounting link; the last two actions are always present.
    if (app.peutEditer()) {
        QuickAction("Nouveau dossier", Icons.Filled.Add) { nouveau.value = true }
    }
    if (Can.voirCompta(user)) {
        QuickAction("Espace comptabilité", Icons.Filled.Calculate) { app.navigate(Screen.Compta) }
    }
    QuickAction("Derniers dossiers", Icons.Filled.History) { app.navigate(Screen.Modifs) }
    QuickAction("Statistique annuelle", Icons.Filled.BarChart) { app.navigate(Screen.Stats) }
}

// One imputation tile: totals for the current and previous year, missing codes count as 0;
// a click opens the sector screen of the imputation.
@Composable
private fun AccueilTileItem(
    app: AppState,
    imp: Imputation,
    parImputation: Map<String, Double>,
    parImputationN1: Map<String, Double>,
    exParTuile: Map<String, Double>,
    exParTuileN1: Map<String, Double>
) {
    // `parTuile` builds an entry for every referentiel imputation, so a lookup misses only for
    // codes outside the referentiel; a miss counts as 0.
    Tile(
        imp,
        parImputation[imp.code] ?: 0.0,
        parImputationN1[imp.code] ?: 0.0,
        exParTuile[imp.code] ?: 0.0,
        exParTuileN1[imp.code] ?: 0.0
    ) {
        // The click opens the sector screen for this tile's imputation code.
        app.navigate(Screen.Secteur(imp.code))
    }
}

@Composable
private fun BoxWithConstraintsScope.accueilContent(
  tuiles: List<Imputation>,
  user: User,
  app: AppState,
  jour: LocalDate,
  now: MutableState<LocalDateTime>,
  t: Totaux,
  courant: Load<List<Dossier>>,
  tN1: Totaux,
  cumulN: List<Double>,
  cumulN1: List<Double>,
  nouveau: MutableState<Boolean>,
  parImputation: Map<String, Double>,
  parImputationN1: Map<String, Double>,
  exParTuile: Map<String, Double>,
  exParTuileN1: Map<String, Double>,
) {
  // Below 600dp the layout stacks and uses smaller type and margins; from 1000dp the summary card
  // also shows the donut.
  val narrow = maxWidth < 600.dp
  val large = maxWidth >= 1000.dp
  val marge = if (narrow) 16.dp else 20.dp
  val ecart = if (narrow) 12.dp else 16.dp
  // Taken from BoxWithConstraints outside the scrolling Layout, because inside verticalScroll the
  // measured height constraint is unbounded and cannot tell the real screen height.
  val hauteurVue = maxHeight
  // The column limit is computed on the content width, which is the viewport minus the margin on
  // each side.
  val colsMax = colonnesMax(maxWidth - marge * 2)

  // Tiles grouped by Groupe, with rows and columns balanced for the available width.
  val groupes = Groupe.entries.mapNotNull { g ->
    val items = tuiles.filter { it.groupe == g }
    // Groups with no visible tile are dropped, so empty groups take no title or space.
    if (items.isEmpty()) {
      null
    } else {
      // Balances the rows of each group. With 5 items and at most 4 columns there are (5+3)/4 = 2
      // rows and (5+1)/2 = 3 columns, giving rows of 3 and 2 rather than 4 and 1.
      val lignes = (items.size + colsMax - 1) / colsMax
      GroupeTuiles(g, items, (items.size + lignes - 1) / lignes, lignes)
    }
  }
  // With two columns or fewer, tiles are wider and taller, so they get a larger minimum height.
  val minTuile = if (colsMax <= 2) 184.dp else 142.dp
  // Adds a title, minimum-height rows and gaps for each group, plus gaps between groups. With
  // 142dp tiles, 16dp gaps and groups of 2 and 1 rows: (24+284+10)+(24+142+0)+16 = 500dp.
  val minZoneTuiles = groupes.fold(0.dp) { acc, g ->
    acc + TITRE_GROUPE + minTuile * g.lignes + ECART_TUILES * (g.lignes - 1)
  } + ecart * (groupes.size - 1).coerceAtLeast(0)

  // Header on top, footer at the bottom; the tile zone takes the remaining screen height,
  // but never less than minZoneTuiles.
  val policy = remember(ecart, hauteurVue, marge, minZoneTuiles) {
    // The three children must come in a fixed order: header at index 0, tile zone at 1, footer at
    // 2. The header and footer are measured with no height limit first, because the zone height
    // depends on theirs.
    MeasurePolicy { measurables, constraints ->
      val largeur = constraints.maxWidth
      val libre = Constraints(maxWidth = largeur)
      val entete = measurables[0].measure(libre)
      val pied = measurables[2].measure(libre)
      val espace = ecart.roundToPx()
      // The tile zone fills the screen height left over. With a 900dp screen, 20dp margins, a
      // 300dp header, a 20dp footer and 16dp gaps, that is 900-40-300-20-32 = 508dp, used because
      // it beats the 500dp minimum.
      val zone = maxOf(
        minZoneTuiles.roundToPx(),
        hauteurVue.roundToPx() - 2 * marge.roundToPx() - entete.height - pied.height - 2 * espace,
      )
      // Fixed constraints give the tile column a bounded height, which its weighted group columns
      // and TileGrid rows need.
      val zoneTuiles = measurables[1].measure(Constraints.fixed(largeur, zone))
      // When the zone falls back to its minimum, this total can exceed the screen, and the
      // verticalScroll on the Layout then lets the page scroll.
      val hauteur = entete.height + espace + zone + espace + pied.height
      layout(largeur, hauteur) {
        entete.placeRelative(0, 0)
        zoneTuiles.placeRelative(0, entete.height + espace)
        pied.placeRelative(0, entete.height + espace + zone + espace)
      }
    }
  }

  // The Layout content holds exactly three children in the order the measure policy expects: the
  // header column, the tile column and the footer.
  Layout(
    content = {
      Column(verticalArrangement = Arrangement.spacedBy(ecart)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Column(Modifier.weight(1f)) {
            Text(
              "Bonjour " + user.nom,
              color = Glass.ink,
              fontWeight = FontWeight.Bold,
              style = if (narrow) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
            )
            Text(
              jour.longFr().replaceFirstChar { it.uppercase(Locale.ROOT) },
              color = Glass.inkSoft,
            )
          }
          Column(horizontalAlignment = Alignment.End) {
            Text(
              now.value.heure(),
              color = Glass.accentDeep,
              fontSize = if (narrow) 26.sp else 34.sp,
              fontWeight = FontWeight.Light,
            )
          }
          // Refresh is disabled while `app.chargement` is non-null, which prevents starting a
          // second reload on top of a running one.
          IconButton(onClick = { app.actualiser() }, enabled = app.chargement == null) {
            Icon(Icons.Filled.Refresh, contentDescription = null)
          }
          IconButton(onClick = { app.logout() }) {
            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
          }
        }
        GlassCard(Modifier.fillMaxWidth(), padding = if (narrow) 14.dp else 18.dp) {
          accueilGlassContent(narrow, large, jour, t, tN1, courant, cumulN, cumulN1)
        }
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          AccueilQuickActions(app, user, nouveau)
        }
      }
      Column(verticalArrangement = Arrangement.spacedBy(ecart)) {
        // Each group's column is weighted by its row count, so in the fixed-height zone every tile
        // row gets about the same height across groups.
        groupes.forEach { g ->
          Column(Modifier.weight(g.lignes.toFloat())) {
            Text(
              g.groupe.label.uppercase(Locale.ROOT),
              modifier = Modifier.height(TITRE_GROUPE),
              color = Glass.inkSoft,
              fontWeight = FontWeight.Bold,
              letterSpacing = 1.sp,
              style = MaterialTheme.typography.labelMedium,
            )
            // The grid takes the group's height left below the fixed-height title.
            TileGrid(g.items, g.cols, Modifier.weight(1f)) { imp ->
              AccueilTileItem(app, imp, parImputation, parImputationN1, exParTuile, exParTuileN1)
            }
          }
        }
      }
      PiedVersion(user.role.label)
    },
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(marge),
    measurePolicy = policy,
  )
}

// Ferme la saisie « nouveau » puis ouvre le secteur du dossier créé.
private fun onDossierCree(app: AppState, nouveau: MutableState<Boolean>, d: Dossier) {
    // The dialog flag is cleared first, so the dialog is gone before navigation switches screens.
    nouveau.value = false; app.navigate(Screen.Secteur(d.imputation))
}

@Composable private fun EvolutionBadge(moisN0: Double, moisN1: Double, t: Taille) {
    // When `evolution` returns null, the badge returns early and draws nothing.
    val e = evolution(moisN0, moisN1) ?: return
    // Zero or positive evolutions use the "up" colour with an explicit "+"; negative ones use the
    // "down" colour, and their sign comes from the formatted value.
    val (c, txt) = if (e >= 0) Norvivan.up to "▲ +${pct(e)}" else Norvivan.down to "▼ ${pct(e)}"
    Text(txt, Modifier.clip(CircleShape).background(c.copy(alpha = .12f))
        .padding(horizontal = if (t==Taille.GEANTE) 12.dp else 7.dp,
            vertical = if (t==Taille.GEANTE) 5.dp else 2.dp),
        c, fontWeight = FontWeight.Bold, maxLines = 1,
        style = if (t==Taille.GEANTE) MaterialTheme.typography.titleSmall
                else MaterialTheme.typography.labelSmall)
}

@Composable
private fun BoxWithConstraintsScope.tileContent(
    moisN0: Double,
    moisN1: Double,
    exN0: Double,
    exN1: Double,
    pastille: @Composable (Taille) -> Unit,
    couleur: Color,
    imp: Imputation,
) {
    // Narrow tiles move the evolution badge from the title row to the bottom so the label keeps
    // its width.
    val etroite = maxWidth < 230.dp

    val largeurTuile = maxWidth
    // Palier de taille selon la hauteur et la largeur disponibles.
    val taille = when {
        // Both height and width must reach a tier's thresholds. A 400×320dp tile is GEANTE, a
        // 300×200dp tile is GRANDE, and a 250×200dp tile is NORMALE because its width is under
        // 260dp.
        maxHeight >= 300.dp && maxWidth >= 380.dp -> Taille.GEANTE
        maxHeight >= 170.dp && maxWidth >= 260.dp -> Taille.GRANDE
        else -> Taille.NORMALE
    }
    val grande = taille != Taille.NORMALE
    val geante = taille == Taille.GEANTE
    // Dimensions selon le palier.
    val paddingExterne = when { geante -> 24.dp; grande -> 16.dp; else -> 12.dp }
    val boite = when { geante -> 52.dp; grande -> 38.dp; else -> 30.dp }
    val tailleIcone = when { geante -> 30.dp; grande -> 21.dp; else -> 17.dp }
    val espaceIcone = when { geante -> 14.dp; grande -> 10.dp; else -> 8.dp }
    val reserve = when { geante -> 48.dp; grande -> 32.dp; else -> 24.dp }
    val espaceColonnes = when { geante -> 14.dp; grande -> 8.dp; else -> 3.dp }
    val styleLabel = when {
        geante -> MaterialTheme.typography.headlineSmall
        grande -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.labelLarge
    }
    val styleEx = when {
        geante -> MaterialTheme.typography.titleMedium
        grande -> MaterialTheme.typography.labelMedium
        else -> MaterialTheme.typography.labelSmall
    }
    // The larger of the two month amounts becomes the bar scale, floored at 1.0 so two zero months
    // divide safely and draw empty bars. With N0 = 800 and N-1 = 1000, the fractions are 0.8 and
    // 1.0.
    val maxMois = maxOf(moisN0, moisN1).coerceAtLeast(1.0)
    // Infos Exercice affichées en 1, 2 ou 3 lignes selon la largeur réelle
    val delta = exN0 - exN1
    val cDelta = if (delta >= 0) Norvivan.up else Norvivan.down
    val evoEx = evolution(exN0, exN1)
    // Null when `evolution` is null; the percentage is then left out of the right-hand text in
    // every layout.
    val evoTexte = evoEx?.let { "${if (it >= 0) "+" else ""}${pct(it)}" }
    val deltaTexte = "${if (delta >= 0) "+" else ""}${eurRond(delta)}"
    val gauche1 = buildAnnotatedString {
        withStyle(SpanStyle(color = Glass.inkSoft)) { append("Exercice : ") }
        withStyle(SpanStyle(color = Glass.ink, fontWeight = FontWeight.Bold)) { append(eurRond(exN0)) }
        withStyle(SpanStyle(color = Glass.inkSoft)) { append(" / N-1 : ") }
        withStyle(SpanStyle(color = Glass.inkSoft, fontWeight = FontWeight.SemiBold)) { append(eurRond(exN1)) }
    }
    val droite1 = deltaTexte + (evoTexte?.let { " ($it)" }.orEmpty())
    val density = LocalDensity.current
    // The width the two texts of row 3 may share is the tile width minus the tier's reserve and
    // minus the 8dp spacer that separates them.
    val dispo = with(density) { (largeurTuile - reserve - 8.dp).toPx() }
    val mesure = rememberTextMeasurer()
    // The one-line layout is kept only if the full left text plus the bold gap-and-percentage text
    // fit side by side within the available width.
    val unelig = mesure.measure(gauche1, styleEx).size.width +
        mesure.measure(droite1, styleEx.copy(fontWeight = FontWeight.Bold)).size.width <= dispo
    val gauche2 = buildAnnotatedString {
        withStyle(SpanStyle(color = Glass.inkSoft)) { append("Exercice : ") }
        withStyle(SpanStyle(color = Glass.ink, fontWeight = FontWeight.Bold)) { append(eurRond(exN0)) }
    }
    // Tried only when one line fails: the left text is cut to the N0 amount and the right text to
    // the bare gap, and both must fit.
    val deuxlig = !unelig && mesure.measure(gauche2, styleEx).size.width +
        mesure.measure(deltaTexte, styleEx.copy(fontWeight = FontWeight.Bold)).size.width <= dispo
    // Picks the first layout that fits. One line holds everything; two lines put N-1 on its own
    // line; three lines put "Exercice", N0 and N-1 each on a line, which matches the maxLines of 3
    // below.
    val texteExercice = when {
        unelig -> gauche1
        deuxlig -> buildAnnotatedString {
            append(gauche2)
            withStyle(SpanStyle(color = Glass.inkSoft)) { append("\nN-1 : ") }
            withStyle(SpanStyle(color = Glass.inkSoft, fontWeight = FontWeight.SemiBold)) { append(eurRond(exN1)) }
        }
        else -> buildAnnotatedString {
            withStyle(SpanStyle(color = Glass.inkSoft)) { append("Exercice\n") }
            withStyle(SpanStyle(color = Glass.ink, fontWeight = FontWeight.Bold)) { append(eurRond(exN0)) }
            withStyle(SpanStyle(color = Glass.inkSoft)) { append("\nN-1 : ") }
            withStyle(SpanStyle(color = Glass.inkSoft, fontWeight = FontWeight.SemiBold)) { append(eurRond(exN1)) }
        }
    }
    // Outside the one-line case, the percentage moves under the gap, which matches the maxLines of
    // 2 of the right-hand text.
    val texteEcart = if (unelig) droite1 else deltaTexte + (evoTexte?.let { "\n$it" }.orEmpty())
    // SpaceBetween pins the title row to the top and the fiscal-year row to the bottom, with the
    // bars in between, however tall the tile is.
    Column(
        Modifier.fillMaxSize().padding(paddingExterne),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Rangée 1 : icône, libellé, pastille.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(boite)
                    .clip(RoundedCornerShape(9.dp))
                    .background(couleur.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    iconFor(imp.code),
                    contentDescription = null,
                    tint = couleur,
                    modifier = Modifier.size(tailleIcone),
                )
            }
            Spacer(Modifier.width(espaceIcone))
            Text(
                imp.label, color = Glass.ink, modifier = Modifier.weight(1f),
                fontWeight = if (grande) FontWeight.Bold else null,
                overflow = TextOverflow.Ellipsis, maxLines = 1, style = styleLabel,
            )
            // En largeur étroite, la pastille passe en bas de la tuile.
            if (!etroite) pastille(taille)
        }
        // Rangée 2 : deux barres N0 / N-1, mises à l'échelle entre elles.
        Column(verticalArrangement = Arrangement.spacedBy(espaceColonnes)) {
            // Both bars share the same scale, so the longer of the two always fills its track.
            CompareBar("N0", moisN0, (moisN0 / maxMois).toFloat(), couleur, Glass.ink, FontWeight.ExtraBold, taille)
            CompareBar("N-1", moisN1, (moisN1 / maxMois).toFloat(), Glass.inkSoft.copy(alpha = 0.35f), Glass.inkSoft, FontWeight.SemiBold, taille)
        }
        // Rangée 3 : Exercice / N-1 et écart / évolution selon la place.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                texteExercice, Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis, maxLines = 3, style = styleEx,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                texteEcart, color = cDelta, textAlign = TextAlign.End, maxLines = 2,
                style = styleEx.copy(fontWeight = FontWeight.Bold),
            )
        }
        // En largeur étroite : pastille sous les infos Exercice.
        if (etroite) pastille(taille)
    }
}

@Composable
private fun PiedVersion(role: String) {
    // No update checker may be provided here; in that case `maj` is null and the footer falls back
    // to APP_VERSION.
    val maj = LocalMisesAJour.current
    val etat = maj?.etat
    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When no LocalMisesAJour value is provided, maj is null, the footer falls back to APP_VERSION,
        // and no install link appears.
        Text(
            "Norvivan v${maj?.version ?: APP_VERSION} · $role",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Lien d'installation affiché seulement quand une mise à jour est disponible
        if (maj != null && etat is EtatMiseAJour.Disponible) {
            // Inside this branch `etat` is smart-cast to Disponible and `maj` to non-null, so the
            // announced version can be read and a click calls `installer()`.
            Text(
                "  ·  Version ${etat.version} disponible : installer",
                style = MaterialTheme.typography.labelSmall,
                color = Glass.accentDeep,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { maj.installer() },
            )
        }
    }
}

/** Total HT par code d'imputation, affiché sur chaque tuile. */
private fun parTuile(rows: List<Dossier>): Map<String, Double> =
    Referentiel.imputations.associate { imp ->
        imp.code to rows.filter { Referentiel.appartient(it, imp.code) }.sumOf { it.montantHT }
    }

/** Accueil : cumul au jour J, mois N vs même mois N-1. */
@Composable
private fun CumulColumn(cumulN: List<Double>, cumulN1: List<Double>, narrow: Boolean, jour: LocalDate, modifier: Modifier = Modifier) {
    // A title with a two-colour legend for the current and previous year, above the chart of the
    // two running totals.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Cumul du mois", color = Glass.ink, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            Box(Modifier.size(14.dp, 3.dp).clip(CircleShape).background(Glass.accent))
            Text(" ${jour.year}   ", color = Glass.inkSoft, style = MaterialTheme.typography.labelSmall)
            Box(Modifier.size(14.dp, 3.dp).clip(CircleShape).background(Glass.inkSoft.copy(alpha = 0.45f)))
            Text(" ${jour.year - 1}", color = Glass.inkSoft, style = MaterialTheme.typography.labelSmall)
        }
        // Builds one label per day from 1 to `jour.day`, the same count as `cumulN` and `cumulN1`,
        // so labels and points line up.
        val labels = (1..jour.day).map { "$it" }          // un libellé par jour écoulé du mois
        CumulChart(cumulN, cumulN1, Modifier.fillMaxWidth().height(if (narrow) 108.dp else 128.dp), libelles = labels)
    }
}

// The content of the glass card that shows the totals, the curve and the donut.

/** Contenu de la card verre : chiffres + courbe + donut. Étroit → empilé ; large → 3 colonnes. */
@Composable
private fun ColumnScope.accueilGlassContent(
    narrow: Boolean,
    large: Boolean,
    jour: LocalDate,
    t: Totaux,
    tN1: Totaux,
    courant: Load<List<Dossier>>,
    cumulN: List<Double>,
    cumulN1: List<Double>,
) {
    // Wrapped as lambdas so the same figures and curve can be placed either stacked or side by
    // side without building them twice.
    val chiffres: @Composable () -> Unit = { EnTeteChiffreAffaires(jour, t, narrow, courant, tN1) }
    val courbe: @Composable (Modifier) -> Unit = { m -> CumulColumn(cumulN, cumulN1, narrow, jour, m) }
    // On narrow screens the figures and the curve stack, and the donut is never shown.
    if (narrow) {
        chiffres()
        Spacer(Modifier.height(16.dp))
        courbe(Modifier.fillMaxWidth())
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1.1f)) { chiffres() }
            courbe(Modifier.weight(1f))
            // The donut appears only from 1000dp wide, as a third column with one slice per
            // category and the colmatage share in its centre.
            if (large) {
                Donut(Categorie.entries.map { Norvivan.categorie(it) to t[it] }, 120.dp, 12.dp) { ColmatageLabel(t) }
            }
        }
    }
}
