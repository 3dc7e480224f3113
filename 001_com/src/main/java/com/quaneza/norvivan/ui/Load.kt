/*
 * Pairs data with a loading flag, false by default, and an optional error message.
 */
package com.quaneza.norvivan.ui

data class Load<T>(val data: T, val loading: Boolean = false, val error: String? = null)
