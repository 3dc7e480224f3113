package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quaneza.norvivan.model.Groupe
import com.quaneza.norvivan.model.Imputation
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.glass

/**
 * This when has no else branch, so adding a Groupe value stops compilation here until that value
 * gets a colour.
 */
private fun Groupe.color(): Color = when (this) {
    Groupe.SIEGE -> Color(0xFF65A30D)
    Groupe.SECTEUR -> Color(0xFF16A34A)
    Groupe.PRODUIT -> Color(0xFF0D9488)
}

@Composable
private fun Tile(imp: Imputation, moisN0: Double, moisN1: Double, exN0: Double, exN1: Double, onClick: () -> Unit) {
    val color = imp.groupe.color()
    // Badge drawn for a given tile size; tileLambda0 and tileLambda1 are declared elsewhere in this file.
    val pastille = @Composable { taille: Taille -> tileLambda0(moisN0, moisN1, taille) }

    BoxWithConstraints(Modifier.fillMaxSize().glass(Glass.shape).clickable(onClick = onClick)) {
        // Passing this hands over the BoxWithConstraints scope, so the tile layout can read its
        // measured constraints.
        tileLambda1(moisN0, moisN1, exN0, exN1, pastille, color, imp, this)
    }
}
