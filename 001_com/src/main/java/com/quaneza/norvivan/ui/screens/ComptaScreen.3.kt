package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Recherche
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.Periode
import com.quaneza.norvivan.util.exerciceBounds
import com.quaneza.norvivan.util.exerciceYear
import com.quaneza.norvivan.util.monthBounds

@Composable
private fun PointeIcon(d: Dossier) {
    // A null `pointe` is drawn as not pointed.
    Icon(
        imageVector = if (d.pointe == true) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        contentDescription = if (d.pointe == true) "Pointé" else "Pointer",
        tint = if (d.pointe == true) Norvivan.green600 else MaterialTheme.colorScheme.outline,
    )
}

// Selects the exercise `offset` years before the current one, covering the whole exercise.
private fun choisirExercice(
    offsetState: MutableState<Int>,
    moisState: MutableState<Int?>,
    periodeState: MutableState<Periode>,
    offset: Int,
) {
    // These delegates write straight through to the caller's states.
    var exOffset by offsetState
    var mois by moisState
    var periode by periodeState
    exOffset = offset
    mois = null
    // Offset 0 selects the current exercise and 1 the previous one. Clearing `mois` keeps the
    // month selection consistent with a whole-exercise period.
    periode = exerciceBounds(exerciceYear() - offset)
}

private fun choisirMois(exStart: Int, moisState: MutableState<Int?>, periodeState: MutableState<Periode>, m: Int) {
    var mois by moisState
    var periode by periodeState
    mois = m
    periode = monthBounds(exStart, m)
}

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
    app.run {
        // Sends the inverse of the current state, so a pointed dossier becomes unpointed and any
        // other becomes pointed.
        app.api.setPointe(d.id, d.pointe != true)
        // `d` itself is not updated here, so `changed()` must follow for the screen to show the
        // new state.
        app.changed()
    }
}

@Composable
private fun RowScope.NonPointesBadge(
    pointageConnu: Boolean,
    narrow: Boolean,
    nonPointes: Int,
    nonPointesSeulsState: MutableState<Boolean>,
) {
    var nonPointesSeuls by nonPointesSeulsState
    // The badge is hidden when pointage is unknown or the layout is narrow. The filter state keeps
    // its value either way.
    if (pointageConnu && !narrow) {
        val label = "$nonPointes non pointé(s)"
        // Tapping toggles the "non-pointed only" filter. A filled accent marks it as active.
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
    IconButton({ dialog = d },
        content = {
            Icon(Icons.Filled.Info, contentDescription = null)
        })
    // The toggle appears only when the pointage state is known; a null `pointe` shows just the
    // info button. It is disabled in read-only mode.
    if (d.pointe != null) IconButton({ pointer(app, d) }, enabled = !lectureSeule) { PointeIcon(d) }
}
