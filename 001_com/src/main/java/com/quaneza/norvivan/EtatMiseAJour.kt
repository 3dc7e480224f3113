package com.quaneza.norvivan

/** État du processus de mise à jour automatique. */
sealed interface EtatMiseAJour {
    /** Pas encore vérifié. */
    data object Inconnu : EtatMiseAJour

    /**
     * The check is in progress; no version is known yet.
     */
    data object Verification : EtatMiseAJour

    /** La version installée est la plus récente. */
    data object AJour : EtatMiseAJour

    /**
     * Carries the version being downloaded, before it becomes Disponible.
     */
    data class Telechargement(val version: String) : EtatMiseAJour

    /** Une nouvelle version est disponible. */
    data class Disponible(val version: String) : EtatMiseAJour

    /** Échec de vérification/téléchargement. */
    data class Erreur(val message: String) : EtatMiseAJour
}
