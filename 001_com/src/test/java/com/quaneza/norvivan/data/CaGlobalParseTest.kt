/*
 * Checks parseCaGlobal, which turns a CA global JSON body into dossier rows. The cases cover
 * alternative key names for the same field, both date forms and French or dotted amounts. They
 * also cover id fallback, imputation and état normalisation, and the tri-state pointage. A body
 * that is not JSON must surface as an ApiException with status 502.
 */
package com.quaneza.norvivan.data

import com.quaneza.norvivan.model.EtatDossier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate

class CaGlobalParseTest {
    @Test
    fun `header variants, both date forms, French and dotted amounts, ids`() {
        // Rows are wrapped in a resultat array here, while the second test passes a bare array,
        // and both shapes parse.
        val rows = parseCaGlobal(
            """{"meta": {"n": 3}, "resultat": [
              {"IdResultatCA": "a1", "Date CA": "15/03/2025", "Société CA": "SITE A", "Compte Résultat": "CPT A",
               "Montant HT CA": "1 234,56 €", "QuantiteCA": "3", "N° Attachement CA": "900"},
              {"date": "2025-03-16T10:00:00", "site": " ", "compte": "CPT B", "montant": "1234.5",
               "noattachement": "901", "AttRecuCA": "20250317", "DateCommande": "00000000"},
              {"totalht": "1.234,56", "qte": "x"}
            ]}""",
        )
        // A row without an id becomes ca- plus its attachment number. With no attachment number it
        // becomes ca- plus its index, so the third row, at index 2, is ca-2.
        assertEquals(listOf("a1", "ca-901", "ca-2"), rows.map { it.id })
        assertEquals(LocalDate(2025, 3, 15), rows[0].date)
        assertEquals(LocalDate(2025, 3, 16), rows[1].date)
        // A row with no readable date gets 1970-01-01 instead of failing the parse.
        assertEquals(LocalDate(1970, 1, 1), rows[2].date)
        assertEquals(LocalDate(2025, 3, 17), rows[1].attRecuLe)
        assertNull(rows[1].dateCommande)
        assertEquals(listOf(1234.56, 1234.5, 1234.56), rows.map { it.montantHT })
        // An unreadable quantity such as x, or a missing one, counts as 1.
        assertEquals(listOf(3, 1, 1), rows.map { it.quantite })
        // A blank site falls back to the compte, which is also the société.
        assertEquals("SITE A" to "CPT A", rows[0].site to rows[0].compte)
        assertEquals("CPT B", rows[1].societe)
    }

    @Test
    fun `imputation aliases and labels, état, pointage present or absent`() {
        val rows = parseCaGlobal(
            """[{"ImputationCA": "Secteur S. O.", "EtatDossier": "Bon pour compta", "PointeCA": "Oui"},
                {"imputation": "Secteur Lyon", "etat": "TERMINE", "pointe": "Non"},
                {"secteur": "so", "statut": "???", "pointage": ""},
                {"imputation": "Atlantis"}]""",
        )
        assertEquals(listOf("SUD_OUEST", "LYON", "SUD_OUEST", "ATLANTIS"), rows.map { it.imputation })
        assertEquals(
            listOf(EtatDossier.BON_POUR_COMPTA, EtatDossier.TERMINE, EtatDossier.NON_RENSEIGNE, EtatDossier.NON_RENSEIGNE),
            rows.map { it.etat },
        )
        // Oui gives true, and Non or an empty pointage gives false. Only the row with no pointage
        // key at all gives null.
        assertEquals(listOf(true, false, false, null), rows.map { it.pointe })
    }

    @Test
    fun `a body that is not JSON is a 502`() {
        assertEquals(502, assertFailsWith<ApiException> { parseCaGlobal("<html><title>502 Bad Gateway</title></html>") }.status)
    }
}
