/*
 * Turns a lazy-list index into a dossier card; the optional action slot receives that same
 * dossier.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.components.DossierCard

// Carte d'un dossier ; un clic ouvre le dialogue sur ce dossier.
private class SecteurItemContent(
    private val items: List<Any>,
    private val dialogDelegate: MutableState<Dossier?>,
    private val recuAction: (@Composable (Dossier) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if this entry is not a Dossier.
        val d = items[index] as Dossier
        // The click lambda is remembered per state and dossier, so recomposition reuses it until
        // either changes.
        DossierCard(
            d,
            remember(dialogDelegate, d) { { dialogDelegate.value = d } },
            actions = recuAction?.let { action -> @Composable { action(d) } },
        )
    }
}
