/*
 * Annual statistics screen comparing one fiscal year with the one before it: grouped monthly bars
 * on top, ranked comparison lists below. offset counts exercises back from exerciceYear(), and
 * each year's dossiers load through rememberLoad, keyed on that year's bounds. totauxMensuels,
 * comparatifImputations and comparatifPar turn dossier lists into monthly sums and Comparatif
 * rows. The lists are rebuilt whenever either year's data or the chosen month changes. Picking a
 * month on the bars narrows every list to that month in both years, and switching exercise clears
 * the month.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.model.User
import com.quaneza.norvivan.ui.LocalApp
import com.quaneza.norvivan.ui.components.BarresGroupees
import com.quaneza.norvivan.ui.components.PageHeader
import com.quaneza.norvivan.ui.components.Segmented
import com.quaneza.norvivan.ui.components.WeightedGrid
import com.quaneza.norvivan.ui.rememberLoad
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.GlassCard
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.NB_EXERCICES
import com.quaneza.norvivan.util.eurRond
import com.quaneza.norvivan.util.evolution
import com.quaneza.norvivan.util.exerciceBounds
import com.quaneza.norvivan.util.exerciceCode
import com.quaneza.norvivan.util.exerciceYear
import com.quaneza.norvivan.util.fr
import com.quaneza.norvivan.util.pct
import kotlinx.datetime.number

/** Totaux HT des douze mois, dans l'ordre de l'exercice (oct → sept). */
internal fun totauxMensuels(rows: List<Dossier>): List<Double> =
    Referentiel.moisExercice.map { m -> rows.filter { it.date.month.number == m }.sumOf { it.montantHT } }

/** Comparatif par imputation visible de [user], du plus gros CA N au plus petit. */
internal fun comparatifImputations(user: User, n0: List<Dossier>, n1: List<Dossier>): List<Comparatif> =
    Referentiel.imputations.filter { Can.voirImputation(user, it.code) }.map { imp ->
        val a = n0.filter { Referentiel.appartient(it, imp.code) }
        // a holds the year-N dossiers of this imputation, and nb0 counts only those;
        // Referentiel.appartient decides membership in both years. The stable sort keeps input
        // order among equal N amounts.
        Comparatif(imp.code, imp.label, a.sumOf { it.montantHT },
            n1.filter { Referentiel.appartient(it, imp.code) }.sumOf { it.montantHT }, a.size)
    }.sortedWith(ComparatifN0DescendingOrder())

/** Comparatif par valeur de [cle] (société, intervention…), non trié. */
internal fun comparatifPar(n0: List<Dossier>, n1: List<Dossier>, cle: (Dossier) -> String): List<Comparatif> {
    // Keys from both years are merged into one set. A key found only in N-1 still appears, with n0
    // and nb0 at zero; for example, a société with sales only last year shows 0 € now next to its
    // N-1 total.
    val a = n0.groupBy(cle)
    val b = n1.groupBy(cle)
    return (a.keys + b.keys).map { k ->
        Comparatif(k, k, a[k].orEmpty().sumOf { it.montantHT }, b[k].orEmpty().sumOf { it.montantHT }, a[k].orEmpty().size)
    }
}

// « Statistique annuelle » : un exercice comparé au précédent, par mois puis par axe.
@Composable
fun StatsScreen() {
    val app = LocalApp.current
    var offset by remember { mutableStateOf(0) }
    // Mois choisi sur les barres ; null = l'exercice entier.
    var mois by remember { mutableStateOf<Int?>(null) }
    // With offset 0 this is exerciceYear() and with 1 the exercise before it; exN1 covers the same
    // bounds one year earlier.
    val ex = exerciceBounds(exerciceYear() - offset)
    val exN1 = ex.shiftYears(-1)
    // Each load is keyed on its bounds, so changing offset reloads both years; both start as empty
    // lists.
    val n0 = rememberLoad(app, emptyList<Dossier>(), ex) { app.api.listDossiers(DossierFilter(ex.du, ex.au)) }
    val n1 = rememberLoad(app, emptyList<Dossier>(), exN1) { app.api.listDossiers(DossierFilter(exN1.du, exN1.au)) }
    // The bars always cover the whole exercise, whatever month is chosen.
    val barresN = remember(n0.data) { totauxMensuels(n0.data) }
    val barresN1 = remember(n1.data) { totauxMensuels(n1.data) }
    // Recalculées seulement quand les données ou le mois changent.
    val listes = remember(n0.data, n1.data, mois) {
        // A null mois keeps every row; otherwise only dossiers whose month number equals mois are
        // kept, in both years.
        val rowsN0 = n0.data.filter { mois == null || it.date.month.number == mois }
        val rowsN1 = n1.data.filter { mois == null || it.date.month.number == mois }
        // Built once and reused for two lists: one sorted by N amount, the other by the delta
        // comparator.
        val societes = comparatifPar(rowsN0, rowsN1) { it.societe }
        listOf(
            "Par imputation" to comparatifImputations(app.user, rowsN0, rowsN1),
            "Par société" to societes.sortedWith(ComparatifN0DescendingOrder()),
            "Par intervention" to comparatifPar(rowsN0, rowsN1) { it.intervention }.sortedWith(ComparatifN0DescendingOrder()),
            "Plus fortes progressions (société)" to societes.sortedWith(ComparatifDeltaDescendingOrder()),
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Two columns of lists from 900 dp width upward, one column below that.
        val large = maxWidth >= 900.dp
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The subtitle pairs exerciceCode(offset) with the next older code and names the month
            // if one is picked, otherwise the exercise dates. Choosing an exercise resets mois, so
            // the new data starts unfiltered.
            PageHeader(
                "Statistique annuelle",
                exerciceCode(offset) + " vs " + exerciceCode(offset + 1) + " · " +
                    (mois?.let { Referentiel.moisLabels[it] } ?: "${ex.du.fr()} → ${ex.au.fr()}"),
                { app.back() },
            ) { Segmented((0 until NB_EXERCICES).map { exerciceCode(it) }, offset) { offset = it; mois = null } }
            // Shown while either year is still loading.
            if (n0.loading || n1.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                GlassCard(Modifier.fillMaxWidth()) {
                    Text("CA mensuel · ${exerciceCode(offset)} et ${exerciceCode(offset + 1)}", color = Glass.ink,
                        style = MaterialTheme.typography.labelLarge)
                    // selection turns the month number into its bar index. indexOf returns -1 for
                    // a null mois, which becomes no selection. A tap on bar i picks that month.
                    BarresGroupees(
                        Referentiel.moisExercice.map { Referentiel.moisCourts[it] },
                        barresN,
                        barresN1,
                        Glass.accent,
                        Glass.inkSoft.copy(alpha = 0.35f),
                        Modifier.fillMaxWidth().height(220.dp).padding(top = 8.dp),
                        selection = Referentiel.moisExercice.indexOf(mois).takeIf { it >= 0 },
                        // Un second clic sur le mois choisi revient à l'exercice entier.
                    ) { i -> mois = Referentiel.moisExercice[i].takeIf { it != mois } }
                }
                // Four lists: two rows of two when wide, four rows of one otherwise.
                WeightedGrid(listes.size, if (large) 2 else 1, stretch = false) { i, m ->
                    ComparatifListe(listes[i].first, listes[i].second, m)
                }
            }
        }
    }
}

/**
 * Each row shows the label, the year-N count and the N-1 total on the left, and a 150 dp column
 * with the N amount and the change on the right.
 */
@Composable
private fun ComparatifListe(titre: String, lignes: List<Comparatif>, modifier: Modifier) {
    GlassCard(modifier, padding = 14.dp) {
        Text(titre, color = Glass.ink, style = MaterialTheme.typography.titleSmall)
        // Les longues listes ne montrent que leurs dix premières lignes.
        lignes.take(10).forEach { c ->
            Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(c.libelle, color = Glass.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                    Text("${c.nb0} dossier(s) · N-1 ${eurRond(c.n1)}", color = Glass.inkSoft, style = MaterialTheme.typography.labelSmall)
                }
                Column(Modifier.width(150.dp)) {
                    Text(eurRond(c.n0), Modifier.fillMaxWidth(), color = Glass.ink, textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                    // The sign of delta picks the "+" prefix and the up or down colour. The
                    // percentage is appended only when evolution returns a value.
                    Text(
                        (if (c.delta >= 0) "+" else "") + eurRond(c.delta) +
                            (evolution(c.n0, c.n1)?.let { " (${if (it >= 0) "+" else ""}${pct(it)})" } ?: ""),
                        Modifier.fillMaxWidth(),
                        color = if (c.delta >= 0) Norvivan.up else Norvivan.down,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Counts the rows left out; for example, 14 rows show ten and "… 4 autre(s)".
        if (lignes.size > 10) Text("… ${lignes.size - 10} autre(s)", color = Glass.inkSoft, style = MaterialTheme.typography.labelSmall)
    }
}
