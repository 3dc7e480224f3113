package com.quaneza.norvivan.data

import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.model.Session
import kotlinx.datetime.LocalDate

/**
 * Façade réseau côté client.
 */
interface ApiClient {
    /** `false` quand ce client n'autorise pas l'écriture. `true` par défaut. */
    val ecritureDisponible: Boolean get() = true

    suspend fun login(email: String, password: String): Session
    suspend fun listDossiers(filter: DossierFilter): List<Dossier>
    /** CA global sur la période [du]–[au]. */
    suspend fun listCaGlobal(du: LocalDate, au: LocalDate): List<Dossier>
    /**
     * Write calls from here down. Check ecritureDisponible first, since it is false when this
     * client does not allow writing, whatever the user's role permits.
     */
    suspend fun saveDossier(dossier: Dossier): Dossier
    suspend fun deleteDossier(id: String)
    suspend fun setPointe(id: String, pointe: Boolean): Dossier
    /** Libellés distincts d'intervenant, pour l'autocomplétion (suggestions, non contraignant). */
    suspend fun listIntervenants(): List<String>
}
