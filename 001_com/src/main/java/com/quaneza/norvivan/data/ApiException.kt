/*
 * Carries an error message and a numeric status, which defaults to 400.
 */
package com.quaneza.norvivan.data

class ApiException(message: String, val status: Int = 400) : Exception(message)
