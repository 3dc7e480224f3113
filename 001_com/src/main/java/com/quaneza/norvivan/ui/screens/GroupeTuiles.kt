/*
 * Pairs a group with its imputations and a column and row count.
 */
package com.quaneza.norvivan.ui.screens

import com.quaneza.norvivan.model.Groupe
import com.quaneza.norvivan.model.Imputation

internal data class GroupeTuiles(
    val groupe: Groupe,
    val items: List<Imputation>,
    val cols: Int,
    val lignes: Int,
)
