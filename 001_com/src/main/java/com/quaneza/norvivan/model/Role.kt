/*
 * Access roles a user holds, each with a French display label.
 */
package com.quaneza.norvivan.model

enum class Role(val label: String) {
    ADMIN("Administrateur"),
    COMPTA("Comptabilité"),
    SECTEUR("Responsable secteur"),
    LECTURE("Lecture seule"),
}
