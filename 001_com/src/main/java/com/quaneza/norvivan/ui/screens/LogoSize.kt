package com.quaneza.norvivan.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Taille de la marque.
enum class LogoSize(val mark: Dp) { Rail(46.dp), Grand(64.dp) }
