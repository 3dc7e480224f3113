/*
 * Holds an inclusive date range that can be shifted by whole years.
 */
package com.quaneza.norvivan.util

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

// Periode (bornes) + decalage d'exercice. Pur (kotlinx-datetime multiplateforme).
data class Periode(val du: LocalDate, val au: LocalDate) {
    /**
     * Shifting 01/10/2024–30/09/2025 by -1 gives 01/10/2023–30/09/2024.
     */
    fun shiftYears(n: Int): Periode =
        Periode(du.plus(n, DateTimeUnit.YEAR), au.plus(n, DateTimeUnit.YEAR))

    /**
     * Both bounds are included.
     */
    operator fun contains(d: LocalDate): Boolean = d >= du && d <= au
}
