package com.quaneza.norvivan.ui.screens

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

// Empile le haut, la zone de tuiles et le pied, séparés par l'écart.
private class AccueilMeasurePolicy(
    private val ecart: Dp,
    private val hauteurVue: Dp,
    private val marge: Dp,
    private val minZoneTuiles: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        mesurables: List<Measurable>,
        contraintes: Constraints,
    ): MeasureResult {
        val largeur = contraintes.maxWidth
        val pleineLargeur = Constraints(minWidth = largeur, maxWidth = largeur)
        // Children are read by position: 0 is the top, 1 the tile zone, 2 the footer. At least
        // three are needed. Top and footer are measured first because the tile height depends on
        // them.
        val haut = mesurables[0].measure(pleineLargeur)
        val pied = mesurables[2].measure(pleineLargeur)
        val e = ecart.roundToPx()
        // Hauteur visible moins les deux marges, le haut, le pied et les deux
        // écarts ; la zone de tuiles garde au moins minZoneTuiles.
        val dispo = hauteurVue.roundToPx() - 2 * marge.roundToPx() - haut.height - pied.height - 2 * e
        // For example, a view of 800 px, margins of 16, top 100, footer 60 and gap 8 leave 592.
        // Below the minimum, the total grows taller than the view.
        val hTuiles = maxOf(dispo, minZoneTuiles.roundToPx())
        val zone = mesurables[1].measure(Constraints.fixed(largeur, hTuiles))
        // The margins only reduce the tile height. They are not added to the reported height.
        return layout(largeur, haut.height + e + hTuiles + e + pied.height) {
            haut.place(0, 0)
            zone.place(0, haut.height + e)
            pied.place(0, haut.height + e + hTuiles + e)
        }
    }
}
