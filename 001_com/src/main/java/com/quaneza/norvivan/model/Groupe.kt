/*
 * Lists three groupings, each carrying a French label string.
 */
package com.quaneza.norvivan.model

enum class Groupe(val label: String) {
    SECTEUR("Secteurs"),
    SIEGE("Siège & usinage"),
    PRODUIT("Produits")
}
