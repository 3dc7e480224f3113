/*
 * Pins the French formatting helpers and the exercise calendar. The helpers separate thousands and
 * the unit with a no-break space, and the calendar starts each exercise on 1 October.
 */
package com.quaneza.norvivan.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate

class FormatDatesTest {
    private val nb = '\u00A0'

    @Test
    fun `amounts, shares and changes in French`() {
        assertEquals("1${nb}234,57$nb€", eur(1234.567))
        assertEquals("-1${nb}234,57$nb€", eur(-1234.567))
        // -0.004 rounds to zero and prints with no minus sign.
        assertEquals("0,00$nb€", eur(-0.004))
        assertEquals("124${nb}851$nb€", eurRond(124850.6))
        assertEquals(listOf("1,95${nb}M€", "12,5${nb}k€", "250${nb}k€", "700$nb€", "-1,05${nb}M€"),
            listOf(1_950_000.0, 12_500.0, 250_400.0, 700.2, -1_050_000.0).map { eurCompact(it) })
        assertEquals("47,82$nb%", pct(47.8234))
        assertEquals("-12,50$nb%", pct(-12.5))
        assertEquals(10.0, evolution(110.0, 100.0))
        assertNull(evolution(5.0, 0.0))
    }

    @Test
    fun `exercises start on 1 October, months map to their calendar year`() {
        assertEquals(2023, exerciceYear(LocalDate(2024, 9, 30)))
        assertEquals(2024, exerciceYear(LocalDate(2024, 10, 1)))
        // monthBounds takes an exercise year. August of exercise 2024 falls in 2025 and October in
        // 2024, and February of exercise 2023 falls in leap-year 2024, so it ends on the 29th.
        assertEquals(Periode(LocalDate(2025, 8, 1), LocalDate(2025, 8, 31)), monthBounds(2024, 8))
        assertEquals(Periode(LocalDate(2024, 10, 1), LocalDate(2024, 10, 31)), monthBounds(2024, 10))
        assertEquals(LocalDate(2024, 2, 29), monthBounds(2023, 2).au)
        assertEquals("N-2", exerciceCode(2))
    }

    @Test
    fun `French dates read and written`() {
        assertEquals(LocalDate(2024, 2, 1), parseFr(" 1/2/2024 "))
        // Impossible dates and the ISO form give null rather than throwing.
        assertNull(parseFr("31/02/2024"))
        assertNull(parseFr("2024-02-01"))
        assertEquals("mercredi 28 mai 2025", LocalDate(2025, 5, 28).longFr())
        assertEquals("20250528", LocalDate(2025, 5, 28).toApi())
    }
}
