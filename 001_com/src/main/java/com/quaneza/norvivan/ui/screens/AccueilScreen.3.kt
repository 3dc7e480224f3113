package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Imputation

/** Écart entre les tuiles du damier (dp). */
private val ECART_TUILES = 0.dp

/**
 * Damier régulier de hauteur forcée, aligné en haut-gauche : les tuiles gardent une taille
 * égale (pas d'étirement quand la grille ne se remplit pas).
 */
@Composable
private fun TileGrid(
    items: List<Imputation>,
    cols: Int,
    modifier: Modifier = Modifier,
    tile: @Composable (Imputation) -> Unit,
) {
    // Each row takes weight 1f, so the caller's modifier must give a bounded height, which the
    // rows share equally. For example, 7 items in 3 columns make 3 rows, each one third of the
    // height.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ECART_TUILES),
    ) {
        // chunked throws if cols is not positive. The last chunk holds the remainder: 7 by 3 gives
        // 3, 3, 1.
        items.chunked(cols).forEach { row ->
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ECART_TUILES),
                verticalAlignment = Alignment.Top,
            ) {
                // Cells take equal weight, so width divides by cols, not by this row's item count.
                row.forEach { item ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart,
                    ) { tile(item) }
                }
                // Cellules vides en fin de dernière ligne pour conserver des tuiles régulières.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
