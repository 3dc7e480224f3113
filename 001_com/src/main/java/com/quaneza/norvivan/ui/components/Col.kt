package com.quaneza.norvivan.ui.components

import androidx.compose.ui.unit.Dp
import com.quaneza.norvivan.model.Dossier

/** Définition d'une colonne du tableau. */
data class Col(val label: String, val width: Dp, val end: Boolean = false, val value: (Dossier) -> String)
