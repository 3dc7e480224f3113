/*
 * Lists the four dossier states, each with a display label.
 */
package com.quaneza.norvivan.model

enum class EtatDossier(val label: String) {
    EN_ATTENTE("En attente"),
    BON_POUR_COMPTA("Bon pour compta"),
    TERMINE("Terminé"),
    NON_RENSEIGNE("Non renseigné")
}
