/*
 * Renders dossiers either as a horizontally scrollable table or as a single summary card. The
 * table reads its available width, derives one scale ratio from the nominal column widths, and
 * reuses the scaled widths for the header and every data row so that cells line up. Selection
 * arrives as an id that each row compares against its own. Clicks, double clicks and the optional
 * per-dossier actions slot are handed back to the caller. The card stacks a dossier's company,
 * amount, date, attachment and intervention text beside a status-coloured bar and pill.
 */
package com.quaneza.norvivan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.ui.theme.glass
import com.quaneza.norvivan.util.eur
import com.quaneza.norvivan.util.fr

/**
 * Column widths come only from each Col's width, scaled together. The actions box is reserved only
 * when actionsWidth is non-zero.
 */
@Composable
fun DossierTable(
    rows: List<Dossier>,
    cols: List<Col>,
    selectedId: String?,
    onClick: (Dossier) -> Unit,
    modifier: Modifier = Modifier,
    actionsWidth: Dp = 0.dp,
    actions: (@Composable (Dossier) -> Unit)? = null,
    onDoubleClick: ((Dossier) -> Unit)? = null,
) {
    // Tableau à largeur flexible : les colonnes s'élargissent pour remplir la
    // largeur disponible, sans descendre sous 0.6x de leur largeur nominale.
    BoxWithConstraints(modifier) {
        // Sum of the nominal column widths, which is the denominator of the scale ratio below.
        val colonnes = cols.fold(0.dp) { acc, c -> acc + c.width }
        // Space that never scales: the trailing actions box plus the 6.dp start padding that both
        // the header and every row apply.
        val fixe = actionsWidth + 6.dp
        // Example: with maxWidth 1000dp, actionsWidth 94dp and columns summing to 600dp, the ratio
        // is 900/600 = 1.5. With maxWidth 400dp it would be 300/600 = 0.5, which is raised to the
        // 0.6 floor.
        val ratio = ((maxWidth - fixe) / colonnes).coerceAtLeast(0.6f)
        val widths = cols.map { it.width * ratio }
        // With ratio 1.5 the total is 900 + 100 = 1000dp, exactly the available width. Under the
        // 0.6 floor it is 360 + 100 = 460dp, wider than a 400dp viewport, so the horizontal scroll
        // takes over.
        val total = widths.fold(0.dp) { acc, w -> acc + w } + fixe

    // Inside horizontalScroll the content width is unbounded, which is why the Column below is
    // given the explicit computed total.
    Box(Modifier.fillMaxSize().horizontalScroll(rememberScrollState())) {
        Column(Modifier.width(total).fillMaxHeight()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Glass.accent.copy(alpha = 0.08f))
                    .height(42.dp)
                    .padding(start = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Header labels use the same widths[i] as the data cells. End-flagged columns
                // align to the end and all other labels to the start.
                cols.forEachIndexed { i, c ->
                    Text(
                        c.label,
                        Modifier.width(widths[i]).padding(horizontal = 8.dp),
                        color = Glass.accentDeep,
                        fontWeight = FontWeight.Bold,
                        textAlign = if (c.end) TextAlign.End else TextAlign.Start,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The empty message is drawn above the LazyColumn, which is still composed with no
            // items.
            if (rows.isEmpty()) EmptyState("Aucun dossier")
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by dossier id so that row state follows a dossier when the list
                // changes. LazyColumn rejects duplicate keys, so ids must be unique.
                itemsIndexed(rows, key = { _, item -> item.id }) { index, d ->
                    val selected = d.id == selectedId
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onClick(d) }
                            .background(
                                when {
                                    // Selection takes precedence over striping. Otherwise rows at
                                    // even indices (0, 2, 4…) get a light white band and odd rows
                                    // stay transparent.
                                    selected -> Glass.accentSoft.copy(alpha = 0.72f)
                                    index % 2 == 0 -> Color.White.copy(alpha = 0.22f)
                                    else -> Color.Transparent
                                },
                            )
                            .height(50.dp)
                            .padding(start = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        cols.forEachIndexed { i, c ->
                            val clickModifier = if (i == 0 && onDoubleClick != null) {
                                // Only the first cell gets combinedClickable, and only when
                                // onDoubleClick is given. A tap on that cell is handled here, so
                                // single taps must call onClick again. The other cells fall
                                // through to the row's clickable.
                                Modifier.combinedClickable(
                                    onClick = { onClick(d) },
                                    onDoubleClick = { onDoubleClick(d) },
                                )
                            } else {
                                Modifier
                            }
                            Box(
                                Modifier
                                    .width(widths[i])
                                    .then(clickModifier)
                                    .padding(horizontal = 8.dp),
                            ) {
                                // The first column is single-line body text. The other columns use
                                // 11sp monospace, allow two lines, and are centred unless flagged
                                // as end-aligned.
                                if (i == 0) {
                                    Text(
                                        c.value(d),
                                        color = Glass.ink,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                } else {
                                    Text(
                                        c.value(d),
                                        fontSize = 11.sp,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        textAlign = if (c.end) TextAlign.End else TextAlign.Center,
                                        color = Glass.ink,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                            }
                        }
                        // When actions is null nothing is drawn here, but actionsWidth is still
                        // counted in the table's total width.
                        if (actions != null) {
                            Box(Modifier.width(actionsWidth).padding(horizontal = 8.dp)) {
                                actions(d)
                            }
                        }
                    }
                }
            }
        }
    }
    }
}

/**
 * The selected flag only changes the card's fill colour. Clicks anywhere on the card go to
 * onClick.
 */
@Composable
fun DossierCard(
    d: Dossier,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    actions: (@Composable () -> Unit)? = null,
) {
    // Glass background with the small shape and 2.dp, filled with the soft accent when selected
    // and the card colour otherwise.
    Box(
        modifier
            .fillMaxWidth()
            .glass(
                Glass.shapeSmall,
                2.dp,
                if (selected) Glass.accentSoft else Glass.card,
            )
            .clickable(onClick = onClick),
    ) {
        // The Min intrinsic height lets the 4.dp bar's fillMaxHeight match the height of the text
        // column beside it.
        Row(Modifier.height(IntrinsicSize.Min)) {
            // Vertical status bar coloured by Norvivan.etat for the dossier's state, clipped to
            // rounded ends.
            Box(Modifier.padding(start = 8.dp, top = 14.dp, bottom = 14.dp).width(4.dp).fillMaxHeight()
                .clip(CircleShape).background(Norvivan.etat(d.etat)))
            Column(Modifier.padding(12.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        d.societe,
                        Modifier.weight(1f),
                        color = Glass.ink,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The amount is formatted by eur and pinned to the right, after the company
                    // name, which is ellipsised.
                    Text(eur(d.montantHT), color = Glass.accentDeep, fontWeight = FontWeight.Bold)
                }
                Text(
                    "${d.date.fr()} · Att. ${d.numAttachement} · ${d.intervention}",
                    color = Glass.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // This line appears only when at least one of appareil or numCommande has text.
                if (d.appareil.isNotBlank() || d.numCommande.isNotBlank()) {
                    // A blank appareil is filtered out so no stray separator appears. For example,
                    // appareil "" with order "42" gives "Cde 42", and appareil "X" with order "42"
                    // gives "X · Cde 42".
                    Text(
                        listOf(d.appareil, d.numCommande.takeIf { it.isNotBlank() }?.let { "Cde $it" })
                            .filterNotNull()
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = Glass.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The weighted spacer pushes any actions to the card's right edge, leaving the
                // status pill on the left.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(d.etat)
                    Spacer(Modifier.weight(1f))
                    actions?.invoke()
                }
            }
        }
    }
}
