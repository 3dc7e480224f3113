/*
 * Passes the clicked cell's Dossier unchanged to the given onClick callback.
 */
package com.quaneza.norvivan.ui.components

import com.quaneza.norvivan.model.Dossier

internal fun CellClick(onClick: (Dossier) -> Unit, d: Dossier) { onClick(d) }
