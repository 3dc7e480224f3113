package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.glass

// Quick-action button drawn as a glass circle with an icon and a label.
@Composable
private fun QuickAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Padding comes after glass and clickable, so the glass shape and the touch target both
    // include it.
    Row(
        Modifier
            .glass(CircleShape, 1.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon gets no content description because the label text beside it already names the
        // action.
        Icon(icon, null, modifier = Modifier.size(17.dp), tint = Glass.accentDeep)
        Spacer(Modifier.width(7.dp))
        Text(label, color = Glass.ink, style = MaterialTheme.typography.labelLarge)
    }
}

// Maximum number of grid columns for the available width.
private fun colonnesMax(largeur: Dp) = when {
    // Branches run widest first because when takes the first match, so 950.dp gives 4. Widths
    // below 600.dp still get 2 columns.
    largeur >= 1200.dp -> 5
    largeur >= 900.dp -> 4
    largeur >= 600.dp -> 3
    else -> 2
}
