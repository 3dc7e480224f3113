/*
 * Contract for a readable platform name, implemented here by JVMPlatform.
 */
package com.quaneza.norvivan

interface Platform {
    val name: String
}
