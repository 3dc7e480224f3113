/*
 * Sorts Comparatif items by n0, largest first, by swapping compareValues' arguments.
 */
package com.quaneza.norvivan.ui.screens

class ComparatifN0DescendingOrder : Comparator<Comparatif> {
    override fun compare(a: Comparatif, b: Comparatif) =
        compareValues(b.n0, a.n0)
}
