/*
 * Sorts Comparatif items by delta, largest first, by swapping compareValues' arguments.
 */
package com.quaneza.norvivan.ui.screens

class ComparatifDeltaDescendingOrder : Comparator<Comparatif> {
    override fun compare(a: Comparatif, b: Comparatif) =
        compareValues(b.delta, a.delta)
}
