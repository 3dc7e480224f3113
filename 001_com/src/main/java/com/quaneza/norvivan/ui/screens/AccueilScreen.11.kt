package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.Screen
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.evolution
import com.quaneza.norvivan.util.pct

// Ferme la saisie « nouveau » puis ouvre le secteur du dossier choisi.
private fun onDossierSelected(app: AppState, nouveau: MutableState<Boolean>, d: Dossier) {
    nouveau.value = false; app.navigate(Screen.Secteur(d.imputation))
}

@Composable private fun EvolutionBadge(moisN0: Double, moisN1: Double, t: Taille) {
    // When evolution returns null, the badge is not drawn at all and no space is reserved for it.
    val e = evolution(moisN0, moisN1) ?: return
    // Zero counts as a rise, so a flat month shows the up colour with "▲ +".
    val (c, txt) = if (e >= 0) Norvivan.up to "▲ +${pct(e)}" else Norvivan.down to "▼ ${pct(e)}"
    // The pill fill is the text colour at 12% alpha. Only GEANTE gets the larger padding and
    // titleSmall; every other size uses the compact variant.
    Text(txt, Modifier.clip(CircleShape).background(c.copy(alpha = .12f))
        .padding(horizontal = if (t==Taille.GEANTE) 12.dp else 7.dp,
            vertical = if (t==Taille.GEANTE) 5.dp else 2.dp),
        c, fontWeight = FontWeight.Bold, maxLines = 1,
        style = if (t==Taille.GEANTE) MaterialTheme.typography.titleSmall
                else MaterialTheme.typography.labelSmall)
}
