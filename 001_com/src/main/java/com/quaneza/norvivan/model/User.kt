/*
 * User account with a Role and imputation codes, empty by default.
 */
package com.quaneza.norvivan.model

data class User(
    val id: String,
    val nom: String,
    val email: String,
    val role: Role,
    val imputations: List<String> = emptyList(),
)
