/*
 * Pairs a token string with the User it belongs to.
 */
package com.quaneza.norvivan.model

data class Session(val token: String, val user: User)
