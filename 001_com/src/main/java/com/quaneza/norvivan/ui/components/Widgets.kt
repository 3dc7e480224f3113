/*
 * Shared Compose building blocks for the screens: empty-state text, state pills, KPI cards, an
 * equal-weight grid, month and segmented chip rows, a page header, and compact single-line text
 * and date fields. Pastille is the private chip behind both MonthChips and Segmented. CompactField
 * serves both input and read-only display. CompactDateField keeps its own text, so invalid dates
 * can be shown without being passed on. Amounts, percentages and dates go through the eur, pct,
 * evolution, fr and parseFr helpers, and colours come from Glass and Norvivan.
 */
package com.quaneza.norvivan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.EtatDossier
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.ui.theme.glass
import com.quaneza.norvivan.util.eur
import com.quaneza.norvivan.util.evolution
import com.quaneza.norvivan.util.fr
import com.quaneza.norvivan.util.parseFr
import com.quaneza.norvivan.util.pct
import kotlinx.datetime.LocalDate

/** Message centré et discret ("Aucun dossier", accès refusé…). */
@Composable
fun EmptyState(text: String) {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Glass.inkSoft, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/** Libellé de l'état sur sa couleur. */
@Composable
fun StatusPill(etat: EtatDossier) {
    // The background is the state's colour at 20% opacity, while the text keeps the standard ink.
    Text(
        etat.label,
        Modifier.clip(CircleShape).background(Norvivan.etat(etat).copy(alpha = 0.2f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = Glass.ink,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Indicateur : montant, part (%) et évolution vs N-1 quand elles sont données ; la carte globale ressort en plein. */
@Composable
fun KpiCard(
    label: String,
    montant: Double,
    couleur: Color,
    modifier: Modifier = Modifier,
    part: Double? = null,
    montantN1: Double? = null,
    isGlobal: Boolean = false,
) {
    // The global card is filled with couleur, so its text turns white; other cards sit on the card
    // background and show couleur only as a dot.
    val encre = if (isGlobal) Color.White else Glass.ink
    val douce = if (isGlobal) Color.White.copy(alpha = 0.85f) else Glass.inkSoft
    Column(
        modifier.glass(Glass.shapeSmall, 2.dp, if (isGlobal) couleur else Glass.card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!isGlobal) {
                // An 8 dp dot identifying the series, drawn only on non-global cards.
                Box(Modifier.size(8.dp).clip(CircleShape).background(couleur))
                Spacer(Modifier.width(6.dp))
            }
            Text(label, color = douce, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Kept to one line, so a long amount is clipped rather than wrapped.
        Text(eur(montant), color = encre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        // Each figure appears only when available. An evolution of zero counts as a rise and shows
        // "▲ +", and on the global card it stays white instead of the up/down colours.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            part?.let { Text(pct(it), color = douce, style = MaterialTheme.typography.labelSmall) }
            // Sans base N-1 (montant nul), evolution rend null : rien n'est affiché.
            montantN1?.let { evolution(montant, it) }?.let { e ->
                Text(
                    (if (e >= 0) "▲ +" else "▼ ") + pct(e) + " vs N-1",
                    color = if (isGlobal) Color.White else if (e >= 0) Norvivan.up else Norvivan.down,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** [count] cellules en lignes de [cols], chacune de même poids ; [stretch] égalise la hauteur d'une ligne. */
@Composable
fun WeightedGrid(
    count: Int,
    cols: Int,
    modifier: Modifier = Modifier,
    gap: Dp = 10.dp,
    stretch: Boolean = true,
    cell: @Composable (Int, Modifier) -> Unit,
) {
    // Indices 0 until count are cut into rows of cols; for example, count 5 and cols 2 give [0,1],
    // [2,3], [4]. cols must be positive, or chunked throws. With stretch, each row takes its
    // tallest cell's minimum intrinsic height.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(gap)) {
        (0 until count).chunked(cols).forEach { ligne ->
            Row(
                Modifier.fillMaxWidth().then(if (stretch) Modifier.height(IntrinsicSize.Min) else Modifier),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                // Each cell gets weight 1, so all cells share the row width equally, plus
                // fillMaxHeight when stretching. The cell lambda must apply this modifier for
                // either to take effect.
                ligne.forEach { i -> cell(i, Modifier.weight(1f).then(if (stretch) Modifier.fillMaxHeight() else Modifier)) }
                // Cellules vides en fin de dernière ligne : les cellules gardent la même largeur.
                repeat(cols - ligne.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Pastille choisissable ; pleine quand elle est active. */
@Composable
private fun Pastille(texte: String, actif: Boolean, onClick: () -> Unit) {
    // An active chip uses the accent for fill and border, with white bold text; an inactive one
    // gets the card colour, a line border and the default weight.
    Text(
        texte,
        Modifier.clip(CircleShape)
            .background(if (actif) Glass.accent else Glass.card)
            .border(1.dp, if (actif) Glass.accent else Glass.line, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (actif) Color.White else Glass.ink,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = if (actif) FontWeight.Bold else null,
        maxLines = 1,
    )
}

/** Les douze mois dans l'ordre de l'exercice ; libellés courts en mode dense. */
@Composable
fun MonthChips(mois: Int?, onMois: (Int) -> Unit, dense: Boolean = false, modifier: Modifier = Modifier) {
    // Scrolls horizontally so every chip stays reachable on narrow screens; a null mois leaves
    // every chip inactive.
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // m is a month number, used both as the index into the label lists and as the value
        // compared with mois and passed to onMois.
        Referentiel.moisExercice.forEach { m ->
            Pastille(if (dense) Referentiel.moisCourts[m] else Referentiel.moisLabels[m], m == mois) { onMois(m) }
        }
    }
}

/** Choix segmenté ("N0", "N-1", …). */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.clip(CircleShape).background(Glass.accentSoft).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // selected is a position in options; an out-of-range value simply leaves every chip
        // inactive.
        options.forEachIndexed { i, o -> Pastille(o, i == selected) { onSelect(i) } }
    }
}

/** En-tête d'écran : retour, titre, sous-titre et zone de fin. */
@Composable
fun PageHeader(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back button appears only when onBack is given.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Glass.accentDeep)
            }
        }
        // The text column takes the remaining width, so trailing content keeps its natural size at
        // the end. Title and subtitle each stay on one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(title, color = Glass.ink, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Glass.inkSoft, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

/** Petit champ texte sur une ligne. */
@Composable
fun CompactField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    readOnly: Boolean = false,
) {
    // Fixed to one line with the small body style; when an icon is given, it is drawn at 18 dp as
    // decoration.
    OutlinedTextField(
        value,
        onValueChange,
        modifier,
        readOnly = readOnly,
        textStyle = MaterialTheme.typography.bodySmall,
        label = { Text(label, maxLines = 1) },
        leadingIcon = icon?.let { { Icon(it, contentDescription = null, Modifier.size(18.dp)) } },
        singleLine = true,
        shape = Glass.shapeSmall,
    )
}

/** Date jj/mm/aaaa lue par [parseFr] : seule une date valide atteint [onDate], une saisie invalide reste en erreur. */
@Composable
fun CompactDateField(label: String, date: LocalDate?, onDate: (LocalDate) -> Unit, modifier: Modifier = Modifier) {
    // Keyed on date. When a valid date reaches onDate and the caller passes it back, the text is
    // rewritten in its fr() form; until then, the field keeps exactly what was typed.
    var texte by remember(date) { mutableStateOf(date?.fr() ?: "") }
    // Every keystroke updates the text, but only parseable text calls onDate, so the caller keeps
    // the last valid date. Empty text is neither an error nor reported.
    OutlinedTextField(
        texte,
        { t -> texte = t; parseFr(t)?.let(onDate) },
        modifier,
        textStyle = MaterialTheme.typography.bodySmall,
        label = { Text(label, maxLines = 1) },
        isError = texte.isNotBlank() && parseFr(texte) == null,
        singleLine = true,
        shape = Glass.shapeSmall,
    )
}
