package com.quaneza.norvivan.util

import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Referentiel
import java.util.LinkedHashMap

// Formatage monetaire / pourcentages, sans String.format ni regex :
// implementation maison sur les centimes.

private const val NBSP = '\u00A0'

/** Milliers separes par une espace insecable (\u00A0). */
private fun grouped(n: Long): String =
    n.toString().reversed().chunked(3).joinToString("$NBSP").reversed()

/** eur(v) -> "124\u00A0850,00\u00A0\u20AC" (espace insecable + virgule). 2 decimales. */
fun eur(v: Double): String {
    // Rounds the magnitude in cents before splitting, so the sign never affects rounding:
    // -1234.567 gives 123457 cents, shown as "-1 234,57 €".
    val cents = kotlin.math.round(kotlin.math.abs(v) * 100).toLong()
    // No minus when the amount rounds to zero cents, so -0.004 shows as "0,00 €".
    val sign = if (v < 0 && cents != 0L) "-" else ""
    return sign + grouped(cents / 100) + "," + (cents % 100).toString().padStart(2, '0') + "$NBSP\u20AC"
}

/** Meme format sans decimales. */
fun eurRond(v: Double): String {
    val r = kotlin.math.round(kotlin.math.abs(v)).toLong()
    val sign = if (v < 0.0 && r != 0L) "-" else ""
    return sign + grouped(r) + "$NBSP\u20AC"
}

/** eurCompact(v) -> "12,5\u00A0k€" / "1,9\u00A0M€" / "700\u00A0€". Vignettes serrees ;
 *  au-dela de 100\u00A0k€ les k€ sont sans decimale. */
fun eurCompact(v: Double): String {
    val a = kotlin.math.abs(v)
    val signe = if (v < 0 && kotlin.math.round(a) != 0.0) "-" else ""
    val corps = when {
        // 1 950 000 gives "1,95 M€"; 12 500 gives "12,5 k€"; 250 000 gives "250 k€" because from
        // 100 000 the decimals drop to 0.
        a >= 1_000_000 -> eurCompactDec(a / 1_000_000, 2) + "${NBSP}M\u20AC"
        a >= 1_000 -> eurCompactDec(a / 1_000, if (a >= 100_000) 0 else 1) + "${NBSP}k\u20AC"
        else -> kotlin.math.round(a).toLong().toString() + "$NBSP\u20AC"
    }
    return signe + corps
}

/** pct(v) -> "47,82\u00A0%" (v = part en %). */
fun pct(v: Double): String {
    val c = kotlin.math.round(kotlin.math.abs(v) * 100).toLong()
    val sign = if (v < 0 && c != 0L) "-" else ""
    return sign + c / 100 + "," + (c % 100).toString().padStart(2, '0') + "$NBSP%"
}

/** Totaux par categorie + global d'un jeu de depenses (sans tri). */
fun totaux(rows: List<Dossier>): Totaux {
    // LinkedHashMap keeps categories in the order first met in rows; nothing is sorted.
    val m = LinkedHashMap<Categorie, Double>()
    var g = 0.0
    for (d in rows) {
        val c = Referentiel.categorieOf(d)
        m[c] = (m[c] ?: 0.0) + d.montantHT
        g += d.montantHT
    }
    return Totaux(m, g)
}

/** Variation en % (n vs n-1) ; null si n-1 == 0 (pas de base). */
fun evolution(n: Double, n1: Double): Double? =
    if (n1 == 0.0) null else (n - n1) / n1 * 100

// "12,5" ("1,95") : x arrondi a n decimales, zeros de fin retires, sans String.format.
private fun eurCompactDec(x: Double, n: Int): String {
    if (n == 0) return kotlin.math.round(x).toLong().toString()
    val f = if (n == 1) 10 else 100
    val c = kotlin.math.round(x * f).toLong()
    val ent = c / f
    // padStart restores leading zeros before trailing ones are trimmed: 1.05 with n=2 gives c=105,
    // dec "05", "1,05"; 1.50 gives "50", then "5", "1,5".
    val dec = (c % f).toString().padStart(n, '0').trimEnd('0')
    return ent.toString() + if (dec.isEmpty()) "" else ",$dec"
}
