/*
 * Predefined table columns, each pairing a header label and a fixed width with a function that
 * turns a Dossier into its cell text. Dates are formatted through fr or frOrEmpty, and the amount
 * through eur. Imputation codes are shown as text through Referentiel.label, and the state column
 * shows the etat label.
 */
package com.quaneza.norvivan.ui.components

import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.util.eur
import com.quaneza.norvivan.util.fr
import com.quaneza.norvivan.util.frOrEmpty

object Cols {
    val societe = Col("Société", 230.dp) { it.societe }
    val client = Col("Nom client", 140.dp) { it.demandeur }
    val numDossier = Col("Dossier", 70.dp) { it.numDossier }
    val date = Col("Date", 90.dp) { it.date.fr() }
    val numDevis = Col("N° Devis", 95.dp) { it.numDevis }
    val numAtt = Col("Att. N°", 75.dp) { it.numAttachement }
    val recu = Col("Reçu le", 90.dp) { it.attRecuLe.frOrEmpty() }
    val appareil = Col("Appareil", 170.dp) { it.appareil }
    val interv = Col("Intervention", 150.dp) { it.intervention }
    val dateCde = Col("Date Cde", 90.dp) { it.dateCommande.frOrEmpty() }
    val numCde = Col("N° Cde", 120.dp) { it.numCommande }
    val pv = Col("N° PV", 70.dp) { it.numPV }
    /**
     * The third argument sets end to true, which no other column here does.
     */
    val montant = Col("Montant HT", 120.dp, true) { eur(it.montantHT) }
    val imputation = Col("Imputation", 120.dp) { Referentiel.label(it.imputation) }
    val etat = Col("État", 130.dp) { it.etat.label }
}
