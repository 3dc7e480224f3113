/*
 * Supplies an open-folder icon tinted with the theme's primary color and a full-width progress
 * bar, each held as a single lambda instance in an object. The progress bar's lambda takes
 * LazyItemScope as its receiver, so it can only be called inside a lazy list's item content.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComptaSlots {
    /**
     * The tint is read from MaterialTheme during composition, so it follows the color scheme that
     * surrounds the call site.
     */
    val openIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.FolderOpen, contentDescription = "Ouvrir",
            tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * No progress value is given, so the indicator is indeterminate and animates continuously. The
     * 12 dp horizontal padding insets it from the item's edges.
     */
    val progressBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal =
          12.dp))
    }
}
