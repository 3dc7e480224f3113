package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.model.Imputation
import com.quaneza.norvivan.model.User
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.Screen

// Quick actions of the home screen; some entries depend on the user's rights.
@Composable
private fun FlowRowScope.AccueilQuickActions(app: AppState, user: User, nouveau: MutableState<Boolean>) {
    if (app.peutEditer()) {
        // This only sets the caller's flag; no dossier is created here.
        QuickAction("Nouveau dossier", Icons.Filled.Add) { nouveau.value = true }
    }
    // Shown only when Can.voirCompta allows it for this user, which is checked separately from the
    // edit right.
    if (Can.voirCompta(user)) {
        QuickAction("Espace comptabilité", Icons.Filled.Calculate) { app.navigate(Screen.Compta) }
    }
    // The last two entries are always shown.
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
    // All four amounts are Doubles passed by position, so swapping the current-year and
    // previous-year maps would still compile but show the wrong figures.
    Tile(
        imp,
        parImputation[imp.code] ?: 0.0,
        parImputationN1[imp.code] ?: 0.0,
        exParTuile[imp.code] ?: 0.0,
        exParTuileN1[imp.code] ?: 0.0
    ) {
        app.navigate(Screen.Secteur(imp.code))
    }
}
