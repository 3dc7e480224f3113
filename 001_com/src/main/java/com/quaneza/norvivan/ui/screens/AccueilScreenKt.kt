package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.quaneza.norvivan.EtatMiseAJour
import com.quaneza.norvivan.LocalMisesAJour
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.ui.theme.Glass

@Composable
private fun PiedVersion(role: String) {
    val maj = LocalMisesAJour.current
    // Read once into a local so the Disponible check below can smart-cast it and etat.version uses
    // the same value that was tested.
    val etat = maj?.etat
    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When no LocalMisesAJour value is provided, maj is null, the footer falls back to 1.0.1,
        // and no install link appears.
        Text(
            "Norvivan v${maj?.version ?: "1.0.1"} · $role",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Lien d'installation affiché seulement quand une mise à jour est disponible
        if (maj != null && etat is EtatMiseAJour.Disponible) {
            // The maj != null check lets installer() be called directly, on the same object that
            // reported the update.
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
