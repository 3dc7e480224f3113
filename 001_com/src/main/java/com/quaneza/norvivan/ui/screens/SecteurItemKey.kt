package com.quaneza.norvivan.ui.screens

// Clé de l'élément à l'index donné.
private class SecteurItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
