package com.quaneza.norvivan.ui.screens

/**
 * Declaration order sets the ordinals and compareTo, so NORMALE < GRANDE < GEANTE.
 */
private enum class Taille { NORMALE, GRANDE, GEANTE }
