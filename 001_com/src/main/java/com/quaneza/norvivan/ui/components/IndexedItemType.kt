package com.quaneza.norvivan.ui.components

import com.quaneza.norvivan.model.Dossier

/** Type de contenu d'un élément d'une liste indexée : toujours null. */
internal fun IndexedItemType(items: List<Dossier>): (Int) -> Any? = { index -> items[index]; null }
