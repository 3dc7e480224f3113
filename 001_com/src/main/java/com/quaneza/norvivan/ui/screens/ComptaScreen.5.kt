package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.ui.components.CompactDateField
import com.quaneza.norvivan.ui.components.MonthChips
import com.quaneza.norvivan.ui.components.Segmented
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.util.exerciceCode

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
    recherche: MutableState<String>,
    nonPointesSeuls: MutableState<Boolean>
) {
    // Sélecteur d'exercice (année comptable).
    Segmented((0..5).map { exerciceCode(it) }, offset.value, remember { segmentFiltre(offset, mois, periode) })

    // Sélecteur de mois.
    MonthChips(mois.value, remember(exStart) { moisFiltre(exStart, mois, periode) }, dense = true)

    // Intervalle de dates personnalisé.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Picking a bound clears the month chip, so a month and a custom interval are never both
        // selected; copy changes only this bound and keeps the other.
        CompactDateField(
            "Du", periode.value.du,
            { mois.value = null; periode.value = periode.value.copy(du = it) },
            Modifier.width(104.dp)
        )
        Text("  →  ", style = MaterialTheme.typography.labelMedium, color = Glass.inkSoft)
        // Same rule as the start bound: the month chip is cleared and the start date is kept.
        CompactDateField(
            "Au", periode.value.au,
            { mois.value = null; periode.value = periode.value.copy(au = it) },
            Modifier.width(104.dp)
        )
    }

    // This goes back to the first exercise segment (offset 0) and clears the month, but unlike RAZ
    // it keeps the search text and the unchecked-only flag.
    SmallAction("Exercice à date", Icons.Filled.Today) {
        offset.value = 0; mois.value = null; periode.value = debutExerciceAujourdhui()
    }
    // RAZ also resets the search text and the unchecked-only flag.
    SmallAction("RAZ", Icons.Filled.Refresh) { raz(offset, mois, periode, recherche, nonPointesSeuls) }

    // Filtre « non pointés » (uniquement si le pointage est connu, en affichage étroit).
    if (pointageConnu && narrow) {
        // With 3 unchecked entries and the toggle on, this reads "3 non pointé(s) ✓".
        val label = "$nonPointes non pointé(s)" + if (nonPointesSeuls.value) " ✓" else ""
        SmallAction(label, Icons.Filled.RadioButtonUnchecked) { nonPointesSeuls.value = !nonPointesSeuls.value }
    }
}
