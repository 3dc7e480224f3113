package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.ui.components.CumulChart
import com.quaneza.norvivan.ui.theme.Glass
import kotlinx.datetime.LocalDate

/** Accueil : cumul au jour J, mois N vs même mois N-1. */
@Composable
private fun CumulColumn(cumulN: List<Float>, cumulN1: List<Float>, narrow: Boolean, jour: LocalDate, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the remaining width, pushing the legend to the right
            // edge.
            Text("Cumul du mois", color = Glass.ink, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            Box(Modifier.size(14.dp, 3.dp).clip(CircleShape).background(Glass.accent))
            // The trailing spaces separate this year's entry from the previous year's swatch.
            Text(" ${jour.year}   ", color = Glass.inkSoft, style = MaterialTheme.typography.labelSmall)
            Box(Modifier.size(14.dp, 3.dp).clip(CircleShape).background(Glass.inkSoft.copy(alpha = 0.45f)))
            Text(" ${jour.year - 1}", color = Glass.inkSoft, style = MaterialTheme.typography.labelSmall)
        }
        // The day field is 1-based, so on day 1 there is a single label "1". The label count
        // follows the day of month only, not the lengths of cumulN or cumulN1.
        val labels = (1..jour.day).map { "$it" }          // un libellé par jour écoulé du mois
        // Narrow layouts get a 108 dp chart instead of 128 dp.
        CumulChart(cumulN, cumulN1, Modifier.fillMaxWidth().height(if (narrow) 108.dp else 128.dp), labels = labels)
    }
}
