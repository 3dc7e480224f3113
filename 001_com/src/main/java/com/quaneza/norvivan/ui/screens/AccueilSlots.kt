/*
 * Holds a refresh icon and a logout icon as composable lambdas in an object, so each is created
 * once and the same instance is reused wherever it is passed.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quaneza.norvivan.ui.theme.Glass

internal object AccueilSlots {
    /**
     * Accessibility services announce the contentDescription text for this icon.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Actualiser",
            tint = Glass.accentDeep)
    }

    /**
     * The AutoMirrored variant flips horizontally in right-to-left layouts.
     */
    val logoutIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = "Déconnexion",
            tint = Glass.inkSoft)
    }
}
