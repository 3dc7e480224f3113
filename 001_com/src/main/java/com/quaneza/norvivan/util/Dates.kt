package com.quaneza.norvivan.util

import com.quaneza.norvivan.model.Referentiel
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.datetime.toLocalDateTime

// Helpers de dates.
// L'exercice debute le 1er octobre (1er trimestre = oct-nov-dec). On déduit l'année
// d'exercice depuis le mois de la date (avant octobre -> N-1).

const val NB_EXERCICES = 6

/**
 * Uses the device time zone, so the date, and the exercise year derived from it, follow the system
 * setting.
 */
fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

// Date + heure locales (saisie/affichage avec heure).
fun nowLocal(): LocalDateTime =
    Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

/** Année de début de l'exercice contenant `d` (oct -> sep). */
fun exerciceYear(d: LocalDate = today()): Int =
    if (d.month.number >= 10) d.year else d.year - 1

/** Bornes 01/10 -> 30/09 de l'exercice débutant l'année [startYear]. */
fun exerciceBounds(startYear: Int): Periode =
    Periode(LocalDate(startYear, 10, 1), LocalDate(startYear + 1, 9, 30))

/** Code affichage : 0 -> "N0", sinon "N-k". */
fun exerciceCode(offset: Int): String = if (offset == 0) "N0" else "N-$offset"

/** Bornes d'un mois donné (8=aout) dans l'exercice commençant [startYear]. */
fun monthBounds(startYear: Int, month: Int): Periode {
    // Months 10 to 12 belong to the start year, 1 to 9 to the next: monthBounds(2024, 8) gives
    // 01/08/2025 to 31/08/2025.
    val y = if (month >= 10) startYear else startYear + 1
    val first = LocalDate(y, month, 1)
    // Last day is the first of the next month minus one day, so no month-length table is needed:
    // month 2 of exercise 2023 ends 29/02/2024.
    return Periode(first, first.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY))
}

private fun Int.pad() = toString().padStart(2, '0')

/** dd/mm/yyyy */
fun LocalDate.fr(): String = "${day.pad()}/${month.number.pad()}/${year}"

/** null-safe : "" si absent. */
fun LocalDate?.frOrEmpty(): String = this?.fr() ?: ""

/** dd/mm/yyyy hh:mm (historique/traces). */
fun LocalDateTime.fr(): String =
    "${date.fr()} ${hour.pad()}:${minute.pad()}"
fun LocalDateTime.heure(): String = "${hour.pad()}:${minute.pad()}"

/** "Lundi 28 mai 2025" */
fun LocalDate.longFr(): String {
    // isoDayNumber runs 1 (Monday) to 7 (Sunday) and is used directly as the index; month.number
    // likewise indexes 1 to 12.
    val j = Referentiel.jours[dayOfWeek.isoDayNumber]
    val m = Referentiel.moisLabels[month.number].lowercase()
    return "$j $day $m $year"
}

/** AAAAMMJJ pour l'API. */
fun LocalDate.toApi(): String = "${year}${month.number.pad()}${day.pad()}"

/** Parse dd/mm/yyyy (tolère 1 ou 2 chiffres). null si invalide. */
fun parseFr(s: String): LocalDate? =
    Regex("""^\s*(\d{1,2})/(\d{1,2})/(\d{4})\s*$""").find(s)?.let { m ->
        val (d, mo, y) = m.destructured
        // The regex only checks digit counts; LocalDate throws on impossible dates such as
        // 31/02/2024, which becomes null here.
        runCatching { LocalDate(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
    }
