package com.quaneza.norvivan.ui.screens

// Type de contenu par défaut des éléments de liste : aucun.
private object NullItemLambda : (Any) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any): Nothing? = null
}
