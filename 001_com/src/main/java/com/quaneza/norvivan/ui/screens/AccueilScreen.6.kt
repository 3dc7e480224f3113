package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.Totaux
import com.quaneza.norvivan.util.eurRond
import kotlinx.datetime.LocalDate

// Running total of the HT amounts, one value per day from the 1st up to `jour`.
private fun cumul(jour: LocalDate, rows: List<Dossier>): List<Double> {
    // Keyed by day of month alone; month and year are not looked at.
    val parJour = rows.groupBy { it.date.day }.mapValues { (_, v) -> v.sumOf { it.montantHT } }
    var acc = 0.0
    // Days with no rows add 0.0, so the series stays flat there and always holds jour.day values.
    // Example: rows of 100 on day 1 and 50 on day 3, jour on day 3, give [100, 100, 150]. Rows
    // dated after jour are left out.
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
        // The dot takes the full category colour, against the same colour at 0.12 alpha behind the
        // chip.
        Box(Modifier.size(8.dp).clip(CircleShape).background(Norvivan.categorie(c)))
        Spacer(Modifier.width(6.dp))
        // One chip per Categorie entry in declaration order, so every category shows whatever its
        // total.
        Text("${c.label} · ${eurRond(t[c])}", color = Glass.ink,
            style = MaterialTheme.typography.labelMedium)
    }
}
