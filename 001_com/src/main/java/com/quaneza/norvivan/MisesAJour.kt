package com.quaneza.norvivan

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Accès à la mise à jour automatique. `null` si aucune implémentation n'est fournie.
 */
interface MisesAJour {
    /** Version nouvelle disponible, ou `null`. */
    val version: String?

    /** Fonctionnalité active (false = désactivée). */
    val actives: Boolean

    /** État courant du processus de mise à jour. */
    val etat: EtatMiseAJour

    /** Lance une vérification explicite. */
    fun verifier()

    /** Installe la version téléchargée. */
    fun installer()
}

/**
 * With no provider above, consumers read null and must treat updates as absent; changing the
 * provided value recomposes the whole subtree.
 */
val LocalMisesAJour = staticCompositionLocalOf<MisesAJour?> { null }
