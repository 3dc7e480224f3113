/*
 * Only Secteur carries a value, its code string; the other four destinations are singleton
 * objects.
 */
package com.quaneza.norvivan.ui

/** Écrans de navigation de l'application. */
sealed interface Screen {
    data object Accueil : Screen
    data class Secteur(val code: String) : Screen
    data object Stats : Screen
    data object Compta : Screen
    data object Modifs : Screen
}
