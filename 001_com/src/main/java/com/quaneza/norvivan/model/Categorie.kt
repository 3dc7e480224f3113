/*
 * Lists four categories, each pairing a constant with a label string.
 */
package com.quaneza.norvivan.model

enum class Categorie(val label: String) {
    COLMATAGE("Colmatage"),
    RESINE("Résine"),
    POPAPLUG("Pop A Plug"),
    NEGOCE("Négoce");
}
