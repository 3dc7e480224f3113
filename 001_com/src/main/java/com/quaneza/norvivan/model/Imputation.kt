package com.quaneza.norvivan.model

// Une ligne du référentiel d'imputation
data class Imputation(
    val code: String,
    val label: String,
    val groupe: Groupe,
)
