/*
 * Holds optional start and end dates and an imputation list, all unset or empty by default.
 */
package com.quaneza.norvivan.model

import kotlinx.datetime.LocalDate

data class DossierFilter(
    val du: LocalDate? = null,
    val au: LocalDate? = null,
    val imputations: List<String> = emptyList()
)
