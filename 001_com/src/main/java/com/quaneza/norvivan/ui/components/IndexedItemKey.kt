package com.quaneza.norvivan.ui.components

import com.quaneza.norvivan.model.Dossier

/** Clé d'un élément d'une liste indexée : `key(index, items[index])`. */
internal fun IndexedItemKey(key: (Int, Dossier) -> Any, items: List<Dossier>): (Int) -> Any =
    { index -> key(index, items[index]) }
