package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.util.Totaux
import com.quaneza.norvivan.util.pct

// Label shown in the centre of the donut chart: the colmatage share.

@Composable
private fun BoxScope.ColmatageLabel(totaux: Totaux) {
    // Centring here lines the two texts up with each other; where the column sits inside the Box
    // is left to the Box's own content alignment.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The share comes first and in extra-bold, so the figure reads before its softer caption.
        Text(pct(totaux.part(Categorie.COLMATAGE)), color = Glass.ink, fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium)
        Text("Colmatage", color = Glass.inkSoft, style = MaterialTheme.typography.labelSmall)
    }
}
