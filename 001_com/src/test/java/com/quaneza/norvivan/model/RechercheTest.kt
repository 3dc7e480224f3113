/*
 * Checks Recherche and its amount matcher matchMontant. A blank Recherche is vide and matches
 * everything, and text criteria match trimmed substrings regardless of case. Amounts accept
 * operators, ranges in either order and bare text, written with a comma or a dot, with spaces and
 * €.
 */
package com.quaneza.norvivan.model

import com.quaneza.norvivan.model.Recherche.Companion.matchMontant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate

class RechercheTest {
    private val d = Dossier.nouveau("LYON", LocalDate(2025, 1, 2)).copy(
        compte = "CLIENT BETA", site = "CLIENT BETA SITE 2", demandeur = "M. Durand", numDossier = "1042",
        numDevis = "60001", numAttachement = "300123", numCommande = "4500001234", montantHT = 1234.5,
    )

    @Test
    fun `criteria match case-insensitively, société on compte or site, blank filters nothing`() {
        assertTrue(Recherche().match(d))
        assertTrue(Recherche().vide)
        assertTrue(Recherche(societe = "beta site 2", client = "durand", numAttachement = " 0123 ").match(d))
        assertTrue(Recherche(numDossier = "104", numDevis = "600", numCommande = "4500").match(d))
        assertFalse(Recherche(societe = "GAMMA").match(d))
        assertFalse(Recherche(societe = "BETA", montant = "<1000").match(d))
    }

    @Test
    fun `amount operators, ranges in either order and text in the amount`() {
        // With the amount 1234.5, =1234,504 matches but =1234,51 does not, so = tolerates a gap of
        // 0.004 but not 0.01.
        assertEquals(
            listOf(true, false, true, true, false, true),
            listOf(">1000", "<1000", ">=1234,5", "<= 1 234.50 €", "=1234,51", "=1234,504").map { matchMontant(1234.5, it) },
        )
        assertTrue(matchMontant(300.0, "200-500"))
        assertTrue(matchMontant(500.0, "500 - 200"))
        assertFalse(matchMontant(501.0, "200-500"))
        // Text without an operator is looked for inside the amount: 34,5 and 34.50 occur in
        // 1234.5, and 35 does not.
        assertTrue(matchMontant(1234.5, "34,5"))
        assertTrue(matchMontant(1234.5, "34.50"))
        assertFalse(matchMontant(1234.5, "35"))
        // An operator followed by no number filters nothing.
        assertTrue(matchMontant(1.0, ">abc"))
    }
}
