/*
 * Immutable record of one dossier, holding its dates, reference numbers, quantity, amount, state
 * and who last changed it and when. It also offers a derived company name and a factory for blank
 * entries.
 */
package com.quaneza.norvivan.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

data class Dossier(
    val id: String,
    val date: LocalDate,
    val imputation: String,
    val compte: String,
    val site: String,
    val demandeur: String,
    val numDossier: String,
    val numDevis: String,
    val quantite: Int,
    val intervention: String,
    val numAttachement: String,
    val attRecuLe: LocalDate?,
    val numCommande: String,
    val dateCommande: LocalDate?,
    val numPV: String,
    val datePV: LocalDate?,
    val appareil: String,
    val intervenant: String,
    val etat: EtatDossier,
    val montantHT: Double,
    val pointe: Boolean? = false,
    val modifiePar: String = "",
    val modifieLe: LocalDateTime? = null
) {
    /**
     * Uses compte when site is empty or only whitespace, so site "  " with compte "C01" gives
     * "C01".
     */
    val societe: String get() = site.ifBlank { compte }

    companion object {
        /**
         * Builds a blank dossier with an empty id, quantity 1, a preset intervention, state
         * EN_ATTENTE and amount 0.0, while pointe, modifiePar and modifieLe keep their defaults.
         */
        fun nouveau(imputation: String, date: LocalDate) = Dossier(
            id = "", date = date, imputation = imputation, compte = "", site = "",
            demandeur = "", numDossier = "", numDevis = "", quantite = 1,
            intervention = "BI BOITE INJECTÉE", numAttachement = "",
            attRecuLe = null, numCommande = "", dateCommande = null, numPV = "",
            datePV = null, appareil = "", intervenant = "",
            etat = EtatDossier.EN_ATTENTE, montantHT = 0.0
        )
    }
}
