package com.quaneza.norvivan.ui.screens

// Comparatif d'un indicateur entre deux valeurs n0 et n1.
data class Comparatif(
    val cle: String,
    val libelle: String,
    val n0: Double,
    val n1: Double,
    val nb0: Int = 0,
) {
    /**
     * Positive when n0 exceeds n1, for example 12 − 9 = 3.
     */
    val delta: Double get() = n0 - n1
}
