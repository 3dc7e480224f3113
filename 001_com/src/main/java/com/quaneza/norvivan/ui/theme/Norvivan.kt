/*
 * Holds the app's fixed palette as constant colors and brushes, and maps each Groupe, Categorie
 * and EtatDossier value to a gradient or color through when expressions with no else branch, so a
 * new value without its own branch will not compile.
 */
package com.quaneza.norvivan.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.model.EtatDossier
import com.quaneza.norvivan.model.Groupe

/** Palette « Norvivan » — tons verts. */
object Norvivan {
    // Vert foncé → vert clair.
    val Green900 = Color(0xFF0B3D21)
    val Green800 = Color(0xFF145A32)
    val Green700 = Color(0xFF1E7A46)
    val Green600 = Color(0xFF26924F)
    val Green500 = Color(0xFF34A15E)
    val Green300 = Color(0xFF7EDB9C)
    val Green100 = Color(0xFFC8EFD3)
    val Green50 = Color(0xFFEFF8F1)
    // Accents verts vifs / émeraude.
    val Lime600 = Color(0xFF5E9B2E)
    val Lime400 = Color(0xFF8BC34A)
    val Emerald700 = Color(0xFF0E7C66)
    val Emerald500 = Color(0xFF19A88A)
    // Dégradé principal (déclinaisons de vert).
    val heroGradient = Brush.linearGradient(listOf(Green800, Green600, Green500))
    // Variation / deltas
    val up = Color(0xFF1E9E4F)
    val down = Color(0xFFD64541)
    // Dégradé propre à chaque groupe.
    fun tileGradient(g: Groupe): Brush = when (g) {
        Groupe.SECTEUR -> Brush.linearGradient(listOf(Green700, Green500))
        Groupe.SIEGE -> Brush.linearGradient(listOf(Lime600, Lime400))
        Groupe.PRODUIT -> Brush.linearGradient(listOf(Emerald700, Emerald500))
    }

    // Couleurs par catégorie / état.
    fun categorie(c: Categorie): Color = when (c) {
        Categorie.COLMATAGE -> Green600
        Categorie.RESINE -> Color(0xFF2E86C1)
        Categorie.POPAPLUG -> Color(0xFFE67E22)
        Categorie.NEGOCE -> Color(0xFF8E44AD)
    }

    /**
     * TERMINE reuses Green700, the first shade of the SECTEUR gradient, and the other states use
     * literal colors.
     */
    fun etat(e: EtatDossier): Color = when (e) {
        EtatDossier.EN_ATTENTE -> Color(0xFFF2B705)
        EtatDossier.BON_POUR_COMPTA -> Color(0xFF2ECC71)
        EtatDossier.TERMINE -> Green700
        EtatDossier.NON_RENSEIGNE -> Color(0xFFB0BEC5)
    }
}
