/*
 * Draws three Compose Canvas charts: a proportion ring, a cumulative line against a dashed
 * reference with an optional labelled x axis, and paired bars on a rounded euro scale with tap
 * selection. Every coordinate is computed inside the draw lambda from the current canvas size, and
 * text is measured with a remembered TextMeasurer. The bar chart takes the top of its y scale from
 * maxRond. Its tap handler repeats the drawing code's 52 dp left margin and slot width, so the two
 * must change together.
 */
package com.quaneza.norvivan.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.util.eurCompact
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Anneau de répartition. */
@Composable
fun Donut(
    parts: List<Pair<Color, Double>>,
    diameter: Dp,
    thickness: Dp = 14.dp,
    center: @Composable BoxScope.() -> Unit = {}
) {
    Box(modifier = Modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = thickness.toPx()
            // The stroke is centred on the arc's outline, so insetting by half its width keeps the
            // ring inside the canvas.
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // The full track is drawn first, so a zero or empty total still shows a grey ring.
            drawArc(
                color = Glass.background,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke)
            )
            // When the total is zero or less, no coloured segments are drawn over the track.
            val total = parts.sumOf { it.second }
            if (total > 0) {
                // -90° puts the first segment at twelve o'clock, and segments follow clockwise.
                var start = -90f
                val visibles = parts.filter { it.second > 0 }
                // Each segment gives up half the gap at each end. A lone visible part keeps the
                // full circle with no break.
                val gap = if (visibles.size > 1) 4f else 0f
                visibles.forEach { (color, value) ->
                    val sweep = (value / total * 360f).toFloat()
                    // For values 1 and 3, the total is 4 and the sweeps are 90° and 270°. The
                    // first arc starts at -88° and sweeps 86°; the second starts at 2° and sweeps
                    // 266°. Round caps reach half a stroke past each end, so the visible gap is
                    // narrower than 4°.
                    drawArc(
                        color = color,
                        startAngle = start + gap / 2f,
                        sweepAngle = (sweep - gap).coerceAtLeast(0.5f),
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                    // Start advances by the full sweep rather than the trimmed one, so the gaps
                    // never shift later segments.
                    start += sweep
                }
            }
        }
        // The centre content is declared after the Canvas, so it is drawn on top, centred by the
        // Box alignment.
        center()
    }
}

/**
 * Courbe à deux séries : cumul (plein, zone remplie) et référence
 * (tirets) ; l'ordonnée s'adapte à la plus grande des deux.
 * [libelles] ajoute un axe : rail avec ticks et libellés, et le
 * libellé du dernier point de la série garanti même s'il tombe au ras
 * du bord.
 */
@Composable
fun CumulChart(
    serie: List<Double>,
    reference: List<Double>,
    modifier: Modifier = Modifier,
    libelles: List<String>? = null
) {
    val measurer = rememberTextMeasurer()
    val styleAxe = MaterialTheme.typography.labelSmall.copy(color = Glass.inkSoft)
    val styleActuel = styleAxe.copy(color = Glass.accentDeep, fontWeight = FontWeight.Bold)
    Canvas(modifier = modifier) {
        // Both series share x positions by index. The floor of 2 keeps n - 1 from being zero in
        // x().
        val n = maxOf(serie.size, reference.size, 2)
        // Both series are scaled by the same maximum. An empty list or a non-positive maximum
        // falls back to 1.0, so y() never divides by zero.
        val max = (serie + reference).maxOrNull()?.takeIf { it > 0 } ?: 1.0
        val axe = if (libelles != null) 18.dp.toPx() else 0f
        val marge = if (libelles != null) 8.dp.toPx() else 0f
        val largeur = size.width - 2 * marge
        val hauteur = size.height - axe
        fun x(i: Int) = marge + largeur * i / (n - 1f)
        // Zero maps to the bottom of the plot, and max maps to 8 % below the top. With hauteur
        // 100, v = max gives y = 8.
        fun y(v: Double) = (hauteur - (v / max).toFloat() * hauteur * 0.92f)

        fun path(valeurs: List<Double>) = Path().apply {
            valeurs.forEachIndexed { i, v ->
                if (i == 0) moveTo(x(i), y(v)) else lineTo(x(i), y(v))
            }
        }
        // Grille subtile (rail exclu de la zone tracée).
        repeat(3) { k ->
            val yy = hauteur * (k + 1) / 4f
            // The three grid lines sit at a quarter, a half and three quarters of hauteur, across
            // the full width.
            drawLine(
                Glass.line, Offset(0f, yy), Offset(size.width, yy),
                strokeWidth = 1.dp.toPx()
            )
        }
        // Axe : ticks + libellés espacés pour rester lisibles, plus un
        // libellé forcé sur le dernier point de la série.
        if (libelles != null && libelles.isNotEmpty()) {
            drawLine(
                Glass.line, Offset(0f, hauteur), Offset(size.width, hauteur),
                strokeWidth = 1.dp.toPx()
            )
            // The centre is clamped so the label stays within the canvas. A 40 px label at x = 0
            // is centred at 20.
            fun dessinerTexte(t: String, style: TextStyle, i: Int) {
                val mesure = measurer.measure(t, style)
                val cx = x(i).coerceIn(
                    mesure.size.width / 2f, size.width - mesure.size.width / 2f
                )
                drawText(
                    mesure, topLeft = Offset(
                        cx - mesure.size.width / 2f, hauteur + 3.dp.toPx()
                    )
                )
            }
            val ecartMin = 24.dp.toPx()
            // The step is the smallest index step whose labels lie at least 24 dp apart. With 10
            // px between indices, 3 is the first step that reaches 30 px, so pas = 3. If none
            // fits, 15 is used.
            val pas = listOf(1, 2, 3, 5, 7, 10, 15).firstOrNull {
                largeur / (n - 1f) * it >= ecartMin
            } ?: 15
            // An empty series gives lastIndex -1, and a series longer than the labels gives an
            // index outside them. In both cases there is no emphasised label.
            val actuel = serie.lastIndex.takeIf { it in libelles.indices }
            for (i in libelles.indices step pas) {
                // Le libellé du dernier point est quoi qu'il arrive
                // dessiné séparément, en avant-plan.
                if (actuel != null && (i == actuel || abs(x(actuel) - x(i)) < ecartMin)) {
                    continue
                }
                drawLine(
                    Glass.line, Offset(x(i), hauteur), Offset(x(i), hauteur + 3.dp.toPx()),
                    strokeWidth = 1.dp.toPx()
                )
                dessinerTexte(libelles[i], styleAxe, i)
            }
            // Libellé du dernier point : toujours placé en dernier, donc
            // au-dessus de tout libellé déjà dessiné.
            if (actuel != null) dessinerTexte(libelles[actuel], styleActuel, actuel)
        }
        // Référence (tirets).
        if (reference.size >= 2) {
            // The dash pattern is 10 px on and 8 px off.
            drawPath(
                path = path(reference), color = Glass.inkSoft.copy(alpha = 0.45f),
                style = Stroke(
                    width = 2.dp.toPx(), cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))
                )
            )
        }
        // Grid, axis and reference are already drawn when the series is empty.
        if (serie.isEmpty()) return@Canvas
        if (serie.size >= 2) {
            val line = path(serie)
            // The line is closed down to the baseline under the last and first points to form the
            // translucent fill.
            val area = Path().apply {
                addPath(line)
                lineTo(x(serie.lastIndex), hauteur)
                lineTo(x(0), hauteur)
                close()
            }
            drawPath(area, Glass.accent.copy(alpha = 0.1f))
            drawPath(
                path = line, color = Glass.accent,
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
        // Point final de la série.
        val last = Offset(x(serie.lastIndex), y(serie.last()))
        // A white disc under the accent dot gives the final point a halo. A single-value series
        // gets only this marker.
        drawCircle(Color.White, radius = 7.dp.toPx(), center = last)
        drawCircle(Glass.accent, radius = 4.5.dp.toPx(), center = last)
    }
}

/** Maximum "rond" au-dessus d'une valeur : 1, 2, 2.5, 5 ou 10 × 10^n. */
private fun maxRond(v: Double): Double {
    if (v <= 0) return 1.0
    // p is the largest power of ten not above v. For v = 3400, p = 1000, and 5 is the first
    // multiplier with 5000 ≥ 3400. Since 10·p always exceeds v, first() always finds a match.
    val p = 10.0.pow(floor(log10(v)))
    return listOf(1.0, 2.0, 2.5, 5.0, 10.0).first { it * p >= v } * p
}

/**
 * Deux barres groupées par catégorie, axe Y en € depuis zéro sur
 * maximum rond. [selection] surligne une colonne (bande de fond) et
 * son libellé d'axe ; [onSelect] rend les colonnes cliquables.
 */
@Composable
fun BarresGroupees(
    libelles: List<String>,
    a: List<Double>,
    b: List<Double>,
    couleurA: Color,
    couleurB: Color,
    modifier: Modifier = Modifier,
    selection: Int? = null,
    onSelect: ((Int) -> Unit)? = null
) {
    val measurer = rememberTextMeasurer()
    val styleAxe = MaterialTheme.typography.labelSmall.copy(color = Glass.inkSoft)
    val styleSel = styleAxe.copy(color = Glass.accentDeep, fontWeight = FontWeight.Bold)
    // With no labels, n stays at 1 so the slot width never divides by zero.
    val n = libelles.size.coerceAtLeast(1)
    Canvas(
        modifier = modifier.then(
            if (onSelect == null) Modifier else Modifier.pointerInput(n) {
                detectTapGestures { pos ->
                    val gauche = 52.dp.toPx()
                    // The slot index comes from the drawing layout. At density 1, a 352 px canvas
                    // has 300 px of plot; with 6 columns, each slot is 50 px. A tap at x = 180
                    // gives 128 / 50 = 2.56, which truncates to column 2.
                    val i = ((pos.x - gauche) / ((size.width - gauche) / n)).toInt()
                    // Truncation rounds toward zero, so taps just left of the margin would also
                    // give 0 without the pos.x check.
                    if (pos.x >= gauche && i in 0..<n) onSelect(i)
                }
            }
        )
    ) {
        val gauche = 52.dp.toPx()
        val bas = 20.dp.toPx()
        val h = size.height - bas
        val w = size.width - gauche
        // The empty-data case reaches maxRond(0.0), which returns 1.0.
        val vMax = maxRond((a + b).maxOrNull() ?: 0.0)
        fun y(v: Double) = h - (v / vMax).toFloat() * h
        // Five ticks run from zero to vMax in quarters. The zero line is drawn darker as the
        // baseline.
        repeat(5) { k ->
            val v = vMax * k / 4
            val yy = y(v)
            drawLine(
                if (k == 0) Glass.inkSoft.copy(alpha = 0.30f) else Glass.line,
                Offset(gauche, yy), Offset(size.width, yy), strokeWidth = 1.dp.toPx()
            )
            // Tick labels are right-aligned 6 dp left of the plot. The vertical clamp keeps the
            // top label from leaving the canvas.
            val t = measurer.measure(eurCompact(v), styleAxe)
            drawText(
                t, topLeft = Offset(
                    gauche - t.size.width - 6.dp.toPx(),
                    (yy - t.size.height / 2f).coerceIn(0f, h - t.size.height / 2f)
                )
            )
        }
        val slot = w / n
        // Bar width is 34 % of the slot, capped at 26 dp. Series b sits left of the centre and a
        // sits right, separated by ecart.
        val bw = minOf(slot * 0.34f, 26.dp.toPx())
        val ecart = 2.dp.toPx()
        // Étiquettes trop larges pour la largeur du slot : on n'en garde
        // qu'une sur deux (les colonnes restent, seul le texte s'espace).
        val largeurMax = libelles.maxOfOrNull { measurer.measure(it, styleAxe).size.width } ?: 0
        // If the widest label plus 4 dp overflows a slot, only even-indexed labels are drawn.
        val pasLibelle = if (largeurMax + 4.dp.toPx() > slot) 2 else 1
        repeat(n) { i ->
            val cx = gauche + slot * i + slot / 2
            // Bande de fond de la colonne sélectionnée.
            if (selection == i) {
                drawRoundRect(
                    color = Glass.accentSoft,
                    topLeft = Offset(gauche + slot * i + 2.dp.toPx(), 0f),
                    size = Size(slot - 4.dp.toPx(), h),
                    cornerRadius = CornerRadius(6.dp.toPx())
                )
            }
            // Missing values count as zero. A zero or negative height skips the bar.
            val hb = (b.getOrElse(i) { 0.0 } / vMax).toFloat() * h
            val ha = (a.getOrElse(i) { 0.0 } / vMax).toFloat() * h
            if (hb > 0f) drawRoundRect(
                couleurB, Offset(cx - bw - ecart / 2, h - hb), Size(bw, hb),
                CornerRadius(3.dp.toPx())
            )
            if (ha > 0f) drawRoundRect(
                couleurA, Offset(cx + ecart / 2, h - ha), Size(bw, ha),
                CornerRadius(3.dp.toPx())
            )
            // Columns beyond the label list get no label. The selected column is labelled even
            // when the halving would skip it.
            if (i < libelles.size && (i % pasLibelle == 0 || selection == i)) {
                // Libellé sélectionné : couleur accentuée et gras, toujours affiché.
                val style = if (selection == i) styleSel else styleAxe
                val t = measurer.measure(libelles[i], style)
                drawText(t, topLeft = Offset(cx - t.size.width / 2f, h + 4.dp.toPx()))
            }
        }
    }
}
