/*
 * Supplies the Platform for the JVM, building a new JVMPlatform on each call.
 */
package com.quaneza.norvivan

fun getPlatform(): Platform {
    return JVMPlatform()
}
