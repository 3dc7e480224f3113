package com.quaneza.norvivan.ui.screens

// Type de contenu de l'élément à l'index donné.
private class SecteurItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
