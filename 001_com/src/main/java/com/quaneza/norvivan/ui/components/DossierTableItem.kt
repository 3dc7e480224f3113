/*
 * Draws one row of a dossier table inside a lazy list, using a table setup held by the class: the
 * dossiers, the selected id, the column list with matching widths, the click handlers and an
 * optional actions slot. Invoking it with an index looks up that dossier and builds a fixed-height
 * row with a state-coloured bar, one text cell per column and the actions area. A divider follows
 * each row.
 */
package com.quaneza.norvivan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.Norvivan

/**
 * The constructor takes no checks: the row code reads widths[i] for each column, so widths must
 * have at least as many entries as cols, and any index passed to invoke must fall within items.
 */
internal class DossierTableItem(
    private val items: List<Dossier>,
    private val selectedId: String?,
    private val onDoubleClick: ((Dossier) -> Unit)?,
    private val onClick: (Dossier) -> Unit,
    private val cols: List<Col>,
    private val actions: (@Composable (Dossier) -> Unit)?,
    private val actionsWidth: Dp,
    private val widths: List<Dp>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val d = items[index]
        val selected = d.id == selectedId
        // Selection outranks striping: unselected odd indices such as 1 and 3 get the translucent
        // white, even ones stay transparent, and a selected row at index 3 shows the accent tint.
        val bg = when {
            selected -> Glass.accent.copy(alpha = 0.16f)
            index % 2 == 1 -> Color.White.copy(alpha = 0.38f)
            else -> Color.Transparent
        }
        // The combinedClickable variant is used only when a double-click handler exists, since
        // with one it waits to tell single taps from double taps before calling onClick.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(bg)
                .then(
                    if (onDoubleClick != null)
                        Modifier.combinedClickable(onClick = { onClick(d) }, onDoubleClick = { onDoubleClick(d) })
                    else
                        Modifier.clickable { onClick(d) }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Rounded bar coloured by the dossier's state
            Box(
                modifier = Modifier
                    .padding(vertical = 9.dp)
                    .width(4.dp)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(Norvivan.etat(d.etat))
            )
            Spacer(Modifier.width(2.dp))
            // Cells take their width from the same position in widths; the first column and
            // end-aligned columns are set semibold.
            cols.forEachIndexed { i, c ->
                Text(
                    text = c.value(d),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = if (i == 0 || c.end) FontWeight.SemiBold else FontWeight.Normal,
                    color = Glass.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    modifier = Modifier
                        .width(widths[i])
                        .padding(horizontal = 8.dp),
                    textAlign = if (c.end) TextAlign.End else TextAlign.Start
                )
            }
            // A null actions value adds no trailing area at all, so the row is actionsWidth
            // narrower than one with actions.
            if (actions != null) {
                Row(
                    modifier = Modifier.width(actionsWidth),
                    horizontalArrangement = Arrangement.End
                ) { actions(d) }
            }
        }
        // The divider is part of each item's content, so every row, the last included, ends with
        // its own line.
        HorizontalDivider(color = Color.White.copy(alpha = 0.7f))
    }
}
