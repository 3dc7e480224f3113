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

private val TITRE_GROUPE = 24.dp
private val ECART_TUILES = 10.dp

// Écran d'accueil : dossiers du mois et de l'exercice en cours, comparés à l'année précédente,
// puis tuiles par imputation et dialogue de création d'un dossier.
@Composable
fun AccueilScreen() {
    val app = LocalApp.current
    val user = app.user
    val now = remember { mutableStateOf(nowLocal()) }
    // Rafraîchit l'heure affichée toutes les 15 s.
    LaunchedEffect(Unit) { while (true) { now.value = nowLocal(); delay(15_000) } }
    val nouveau = remember { mutableStateOf(false) }

    val jour = today()
    // The month-to-date period runs from the 1st of the current month to today. If today is the
    // 17th, it covers the 1st to the 17th.
    val mois = Periode(LocalDate(jour.year, jour.month.number, 1), jour)
    val courant = rememberLoad(app, emptyList(), mois) {
        app.api.listDossiers(DossierFilter(mois.du, mois.au))
    }
    // The comparison uses the same span one year earlier, so both figures cover the same number of
    // days.
    val precedent = rememberLoad(app, emptyList(), mois) {
        val n1 = mois.shiftYears(-1); app.api.listDossiers(DossierFilter(n1.du, n1.au))
    }
    // Totals and per-tile groupings are recomputed only when the loaded list changes, not on every
    // recomposition.
    val t = remember(courant.data) { totaux(courant.data) }
    val tN1 = remember(precedent.data) { totaux(precedent.data) }
    val parImputation = remember(courant.data) { parTuile(courant.data) }
    val parImputationN1 = remember(precedent.data) { parTuile(precedent.data) }
    // The exercise-to-date period runs from the start of the exercise that contains today up to
    // today. It is also compared with the same span one year back.
    val exercice = Periode(exerciceBounds(exerciceYear(jour)).du, jour)
    val exN01 = rememberLoad(app, emptyList(), exercice) { app.api.listDossiers(DossierFilter(exercice.du, exercice.au)) }
    val exN11 = rememberLoad(app, emptyList(), exercice) {
        val n1 = exercice.shiftYears(-1); app.api.listDossiers(DossierFilter(n1.du, n1.au))
    }
    val exParTuile = remember(exN01.data) { parTuile(exN01.data) }
    val exParTuileN1 = remember(exN11.data) { parTuile(exN11.data) }
    // The cumulative figures also depend on today, so they are recomputed when the day changes
    // even if the data does not.
    val cumulN = remember(courant.data, jour) { cumul(jour, courant.data) }
    val cumulN1 = remember(precedent.data, jour) { cumul(jour, precedent.data) }

    // Seules les imputations visibles par l'utilisateur donnent une tuile.
    val tuiles = Referentiel.imputations.filter { Can.voirImputation(user, it.code) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        accueilContent(tuiles, user, app, jour, now, t, courant, tN1, cumulN, cumulN1, nouveau, parImputation, parImputationN1, exParTuile, exParTuileN1)
    }

    // The dialog stays open only while nouveau is true. Dismissing it sets nouveau back to false.
    if (nouveau.value) {
        // A new dossier defaults to the user's first imputation. It falls back to "SAINT_ROMAIN"
        // when the user has none.
        val imp = if (user.imputations.isNotEmpty()) user.imputations.first() else "SAINT_ROMAIN"
        val d = Dossier.nouveau(imp, today())
        DossierDialog(d, { nouveau.value = false }, { changed -> onDossierChanged(app, nouveau, changed) }, null)
    }
}

/**
 * Any unlisted code gets the same icon as "SAINT_ROMAIN".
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
