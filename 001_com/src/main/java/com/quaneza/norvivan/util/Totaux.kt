package com.quaneza.norvivan.util

import com.quaneza.norvivan.model.Categorie

// Agregations : totaux par categorie + total global.
// Pur (pas de dates) : multiplateforme tel quel.
data class Totaux(val parCategorie: Map<Categorie, Double>, val global: Double) {
    /**
     * A category absent from the map reads as 0.0, so part() gives 0 for it.
     */
    operator fun get(c: Categorie): Double = parCategorie[c] ?: 0.0
    /** Part (en %) de la categorie dans le total ; 0 si total nul. */
    fun part(c: Categorie): Double = if (global == 0.0) 0.0 else get(c) / global * 100
}
