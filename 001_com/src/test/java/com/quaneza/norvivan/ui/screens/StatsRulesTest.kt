/*
 * Checks the statistics helpers on a small N0 set and a one-dossier N-1 set, each dossier dated
 * the 3rd of its month.
 */
package com.quaneza.norvivan.ui.screens

import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Role
import com.quaneza.norvivan.model.User
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalDate

class StatsRulesTest {
    private fun d(imp: String, y: Int, m: Int, montant: Double, interv: String = "COLLIER") =
        Dossier.nouveau(imp, LocalDate(y, m, 3)).copy(montantHT = montant, intervention = interv)

    private val n0 = listOf(
        d("LYON", 2024, 10, 100.0), d("SUD", 2024, 10, 50.0), d("LYON", 2025, 1, 30.0),
        d("IDF", 2025, 1, 500.0), d("SIEGE", 2025, 9, 80.0, "USINAGE ATELIER"),
    )
    private val n1 = listOf(d("SUD", 2023, 11, 400.0))

    @Test
    fun `monthly bars follow the exercise order`() {
        val barres = totauxMensuels(n0)
        // Bars follow the exercise from October. Slot 0 is October 2024 (100 + 50), slots 1 and 2
        // are empty, slot 3 is January (30 + 500) and slot 11 is September.
        assertEquals(listOf(150.0, 0.0, 0.0, 530.0), barres.take(4))
        assertEquals(80.0, barres[11])
    }

    @Test
    fun `imputations sorted by N, usinage by its intervention, sector users see their own`() {
        val admin = User("u1", "A", "a", Role.ADMIN)
        val tous = comparatifImputations(admin, n0, n1)
        // IDF (500) and LYON (130) lead. The SIEGE dossier with intervention USINAGE ATELIER also
        // yields a USINAGE entry, which comparatifPar by imputation alone does not produce.
        assertEquals(listOf("IDF", "LYON", "SIEGE", "USINAGE", "SUD"), tous.take(5).map { it.cle })
        assertEquals(Triple(50.0, 400.0, 1), tous.first { it.cle == "SUD" }.let { Triple(it.n0, it.n1, it.nb0) })
        val lyon = comparatifImputations(User("u3", "L", "l", Role.SECTEUR, listOf("LYON", "SUD")), n0, n1)
        assertEquals(listOf("LYON", "SUD"), lyon.map { it.cle })
        val parImputation = comparatifPar(n0, n1) { it.imputation }.associateBy { it.cle }
        assertEquals(setOf("LYON", "SUD", "IDF", "SIEGE"), parImputation.keys)
        // delta is N0 minus N-1: for SUD, 50 - 400 = -350.
        assertEquals(-350.0, parImputation.getValue("SUD").delta)
    }
}
