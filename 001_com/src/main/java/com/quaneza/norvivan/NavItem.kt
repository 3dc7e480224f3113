package com.quaneza.norvivan

import androidx.compose.ui.graphics.vector.ImageVector
import com.quaneza.norvivan.ui.Screen

/** Une entrée de la barre latérale. */
private data class NavItem(val label: String, val icon: ImageVector, val screen: Screen)
